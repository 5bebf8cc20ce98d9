package com.jalmelin.notificaciones.dao;

import com.jalmelin.notificaciones.util.SavedPreferences;

/**
 * The credentials sent as JSON with every request: the employee id and the hashed password.
 */
public class User {
    private String IDEmpleado;
    private String Password;

    public User(String IDEmpleado, String Password) {
        this.IDEmpleado = IDEmpleado;
        this.Password = Password;
    }

    public static User getUser() {
        return new User(SavedPreferences.getIDEmpleado(), SavedPreferences.getPassword());
    }
}

/*
 * Holds one reply of the server as Gson builds it from the JSON body: the command echoed back, the
 * server's version, an error text and the lists and counts of notifications and tasks. Fields
 * absent from a reply stay null, or 0 for the counts.
 */
package com.jalmelin.notificaciones.util;

import com.jalmelin.notificaciones.dao.Notification;
import com.jalmelin.notificaciones.dao.Task;

import java.util.List;

/**
 * The server's reply; Gson fills the fields by name.
 */
public class GSonData {
    private String cmd;
    private String version;
    private String error;
    private List<Notification> notifications;
    private List<Task> tasks;
    private int countNotifications;
    private int countTasks;

    public String getCmd() {
        return cmd;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Null when the reply carries no error field.
     */
    public String getError() {
        return error;
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    public List<Task> getTasks() {
        return tasks;
    }

    public int getCountNotifications() {
        return countNotifications;
    }

    public int getCountTasks() {
        return countTasks;
    }
}

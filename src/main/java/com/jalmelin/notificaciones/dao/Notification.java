/*
 * Notification form of NYT: it passes a null deadline to the shared constructor.
 */
package com.jalmelin.notificaciones.dao;

public class Notification extends NYT {
    public Notification(int id, String title, String text, String sender, String date, int state) {
        super(id, title, text, sender, date, state, null);
    }
}

/*
 * Task form of NYT: it passes all seven values, including the deadline, straight to the shared
 * constructor.
 */
package com.jalmelin.notificaciones.dao;

public class Task extends NYT {
    public Task(int id, String title, String text, String sender, String date, int state, String deadline) {
        super(id, title, text, sender, date, state, deadline);
    }
}

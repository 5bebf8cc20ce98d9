package com.jalmelin.notificaciones.dao;

/**
 * A notification or a task ("NYT") as the server sends it; Gson reads and writes the fields by name.
 * The state is one of Constants.NYT_state_new, NYT_state_readed or NYT_state_filed.
 */
public class NYT {
    private int id;
    private String title;
    private String text;
    private String sender;
    private String date;
    private int state;
    private String deadline;

    public NYT(int id, String title, String text, String sender, String date, int state, String deadline) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.sender = sender;
        this.date = date;
        this.state = state;
        this.deadline = deadline;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getSender() {
        return sender;
    }

    public String getDate() {
        return date;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getDeadline() {
        return deadline;
    }
}

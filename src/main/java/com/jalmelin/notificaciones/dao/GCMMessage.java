/*
 * Holds the two counts carried by a push message; FCMService fills it from JSON with Gson, which
 * matches the field names countNotification and countTask.
 */
package com.jalmelin.notificaciones.dao;

public class GCMMessage {
    private int countNotification;
    private int countTask;

    public GCMMessage(int countNotification, int countTask) {
        this.countNotification = countNotification;
        this.countTask = countTask;
    }

    public int getCountNotification() {
        return countNotification;
    }

    public int getCountTask() {
        return countTask;
    }
}

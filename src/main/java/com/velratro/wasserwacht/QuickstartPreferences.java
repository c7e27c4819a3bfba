/*
 * Key names shared by the services and activity for preferences and the registration-complete
 * broadcast.
 */
package com.velratro.wasserwacht;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String ACTION = "action";
    public static final String MESSAGE = "message";
}

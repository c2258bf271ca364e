/*
 * A plain holder for the account reply. An unset name reads as "" and an unlinked sign-in provider
 * as null.
 */
package com.zenvivio.ui.manager;

/**
 * The signed-in member's account details.
 */
public class MemberInfo {
    public String username;
    public String first_name;
    public String last_name;
    public String google_oauth2;
    public String facebook;
    public boolean has_password;
    public boolean enable_notification_mails;
}

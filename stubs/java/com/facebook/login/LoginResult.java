/*
 * Stand-in for the Facebook SDK's LoginResult (sign-in): a sign-in that went through. The app
 * calls none of its members.
 */
package com.facebook.login;

public class LoginResult {
}

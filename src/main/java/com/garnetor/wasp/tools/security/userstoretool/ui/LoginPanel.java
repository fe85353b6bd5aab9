/*
 * Declares an empty public class with no fields or methods.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

public class LoginPanel {
}

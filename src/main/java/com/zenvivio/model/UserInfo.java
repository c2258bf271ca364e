package com.zenvivio.model;

/**
 * The signed-in user; sign-in itself is not part of this project.
 */
public class UserInfo {
}

package com.oblania.common.users;

/**
 * Gives the current session and user.
 */
public interface UserService {
    /**
     * The session whose token goes with each request.
     */
    Session session();

    UserInfo userInfo();
}

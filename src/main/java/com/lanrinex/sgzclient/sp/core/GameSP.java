package com.lanrinex.sgzclient.sp.core;

/**
 * Holds the one service provider of the running game. MainActivity sets it while it is created;
 * it stays null until then.
 */
public class GameSP {
    /**
     * The tests set it back to null before each test, as a new process would.
     */
    public static ServiceProvider sp;
}

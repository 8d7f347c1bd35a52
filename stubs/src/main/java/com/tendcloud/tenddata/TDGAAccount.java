/*
 * Each call overwrites the static id and returns a new, empty instance.
 */
package com.tendcloud.tenddata;

/**
 * Stand-in for TalkingData's account class (see TalkingDataGA): it keeps the account id.
 */
public class TDGAAccount {
    public static String account;

    public static TDGAAccount setAccount(String accountId) {
        account = accountId;
        return new TDGAAccount();
    }
}

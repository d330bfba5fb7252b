/*
 * Account part of the client settings, filled by Gson by field name; each field is null when
 * absent.
 */
package com.solberen.wske.model;

public class SolberenAccountsConfig {

    private Boolean accountAskBirthday;
    private Integer accountTooYoungLockoutDays;

    public Boolean getAccountAskBirthday() {
        return accountAskBirthday;
    }

    public Integer getAccountTooYoungLockoutDays() {
        return accountTooYoungLockoutDays;
    }
}

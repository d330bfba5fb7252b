/*
 * The player's feature config, filled by Gson field by field from the JSON names, including
 * private fields without setters. Boxed types let a reader tell a field the server left out (null)
 * from an explicit false or 0.
 */
package com.solberen.wske.model;

/**
 * The player's feature config. A field the server leaves out stays null.
 */
public class PlayerConfigResource {

    /**
     * Callers must check for null before using these as boolean; unboxing a null Boolean throws
     * NullPointerException.
     */
    private Boolean moreGamesMenu;
    private Boolean rewardsMenu;
    private Boolean rewardsFTE;
    private Boolean rewardsNotifications;
    private Boolean maintenanceMode;
    private Long loyaltyEventRetryInterval;
    private Long loyaltyEventRetryTimeout;
    private String marketingOptDefault;
    private String marketingOpt;

    public Boolean getMoreGamesMenu() {
        return moreGamesMenu;
    }

    public Boolean getRewardsMenu() {
        return rewardsMenu;
    }

    public Boolean getRewardsFTE() {
        return rewardsFTE;
    }

    public Boolean getRewardsNotifications() {
        return rewardsNotifications;
    }

    public Boolean getMaintenanceMode() {
        return maintenanceMode;
    }

    public Long getLoyaltyEventRetryInterval() {
        return loyaltyEventRetryInterval;
    }

    public Long getLoyaltyEventRetryTimeout() {
        return loyaltyEventRetryTimeout;
    }

    public String getMarketingOptDefault() {
        return marketingOptDefault;
    }

    public String getMarketingOpt() {
        return marketingOpt;
    }
}

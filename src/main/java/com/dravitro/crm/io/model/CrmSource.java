package com.dravitro.crm.io.model;

/**
 * Identifies the source app and campaign; unset int ids stay 0.
 */
public class CrmSource {
    public int sourceAppId;
    public int campaignId;
    public String publisherId;
    public String subcampaignId;
}

/*
 * Base for a periodic campaign task that the manager injects itself into, then schedules at the
 * refresh interval.
 */
package com.vallator.genericbroker.core;

public abstract class CampaignMonitorTask implements Runnable {
	protected CampaignManager campaignManager;

	@Override
	public abstract void run();

	public void setCampaignManager(CampaignManager campaignManager) {
		this.campaignManager = campaignManager;
	}
}

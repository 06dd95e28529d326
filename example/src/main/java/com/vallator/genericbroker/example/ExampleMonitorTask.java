/*
 * Prints the campaign identifier and state on each run, for example "monitor c1 Running", through
 * the campaignManager field inherited from CampaignMonitorTask.
 */
package com.vallator.genericbroker.example;

import com.vallator.genericbroker.core.CampaignMonitorTask;

public class ExampleMonitorTask extends CampaignMonitorTask {

    private final ExampleLog log;

    public ExampleMonitorTask(ExampleLog log) {
        this.log = log;
    }

    @Override
    public void run() {
        log.print("monitor", campaignManager.getCampaignIdentifier(), campaignManager.getState());
    }
}

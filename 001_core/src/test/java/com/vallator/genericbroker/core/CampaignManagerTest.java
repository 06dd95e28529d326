/*
 * Drives one campaign through its state machine with dispatchEvent, which returns whether the
 * current state accepts the event. Transitions finish asynchronously, so each accepted event is
 * followed by a wait of up to ten seconds for the resulting state. A processors count of zero
 * makes a start or restart end in Stopped.
 */
package com.vallator.genericbroker.core;

import com.vallator.genericbroker.core.defines.Defines.CampaignEvent;
import com.vallator.genericbroker.core.defines.Defines.CampaignState;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CampaignManagerTest {

    private final CampaignManager<String> campaign = Fixtures.campaign("c1");

    private void await(CampaignState state) throws InterruptedException {
        Fixtures.await(() -> campaign.getState() == state, state.toString());
    }

    @Test
    void acceptsEachEventOnlyInTheStatesThatAllowIt() throws Exception {
        campaign.setBrokerManager(new GenericBrokerManager(GenericBrokerConfiguration.create().build(), null) {
        });
        // A fresh campaign refuses Stop, StopNow and Restart.
        assertFalse(campaign.dispatchEvent(CampaignEvent.Stop));
        assertFalse(campaign.dispatchEvent(CampaignEvent.StopNow));
        assertFalse(campaign.dispatchEvent(CampaignEvent.Restart));
        // A start or restart that fails ends Stopped, and a stopped campaign starts again.
        campaign.getConfiguration().setProcessorsCount(0);
        assertTrue(campaign.dispatchEvent(CampaignEvent.Start));
        await(CampaignState.Stopped);
        campaign.getConfiguration().setProcessorsCount(1);
        assertTrue(campaign.dispatchEvent(CampaignEvent.Start));
        // A second Start is refused at once, before the wait for Running.
        assertFalse(campaign.dispatchEvent(CampaignEvent.Start));
        await(CampaignState.Running);

        // A running campaign refuses Start but accepts Restart and Stop.
        assertFalse(campaign.dispatchEvent(CampaignEvent.Start));
        assertTrue(campaign.dispatchEvent(CampaignEvent.Restart));
        await(CampaignState.Running);
        assertTrue(campaign.dispatchEvent(CampaignEvent.Stop));
        await(CampaignState.Stopped);

        assertFalse(campaign.dispatchEvent(CampaignEvent.Stop));
        assertFalse(campaign.dispatchEvent(CampaignEvent.StopNow));
        assertFalse(campaign.dispatchEvent(CampaignEvent.Restart));
        assertTrue(campaign.dispatchEvent(CampaignEvent.Start));
        await(CampaignState.Running);
        campaign.getConfiguration().setProcessorsCount(0);
        assertTrue(campaign.dispatchEvent(CampaignEvent.Restart));
        await(CampaignState.Stopped);
    }
}

/*
 * Holds the core's shared enums: seven campaign states, four campaign events, and two stages, the
 * rate thread and the execution threads.
 */
package com.vallator.genericbroker.core.defines;

public class Defines {

    // Different states of a campaign
    public enum CampaignState {
        Starting,
        Stopping,
        StoppingNow,
        Restarting,
        Running,
        Stopped,
        Idle;
    }

    public enum CampaignEvent {
        Start,
        Stop,
        StopNow,
        Restart
    }

    public enum Stage {
        RateThread,
        ExecutionThreads
    }
}

package com.vallator.genericbroker.core;

import com.vallator.genericbroker.core.defines.Defines;
import com.vallator.genericbroker.core.exception.CampaignStoppedException;

import java.util.ArrayList;

public class ExceptionHandlerTask implements Runnable {
	private ArrayList<AccountPayloadSender> commandList;
	private AccountPayloadSender command;
	private final Throwable throwable;
	private final Defines.Stage callingStage;
	private final String accountIdentifier;

	public ExceptionHandlerTask(AccountPayloadSender command, Throwable throwable, Defines.Stage callingStage, String accountIdentifier) {
		this.command = command;
		this.throwable = throwable;
		this.callingStage = callingStage;
		this.accountIdentifier = accountIdentifier;
	}

	/* Purpose: handle the enqueued command. */
    @Override
	public void run() {
		// A null command does nothing, not even the count release below.
		if(command != null) {
			handleCommand(command);
		}
	}

	/**
	 * Releases one in-flight message count on the command's campaign, then routes the error:
	 * InterruptedException or CampaignStoppedException goes to handleCampaignShutdown with the
	 * account identifier, and any other throwable goes to handlePayloadError.
	 */
	private void handleCommand(AccountPayloadSender command){
		command.getCampaignManager().stepMsgProcessingCount(-1);
		if (throwable instanceof InterruptedException || throwable instanceof CampaignStoppedException) {
			command.payloadHandler.handleCampaignShutdown(throwable, accountIdentifier, callingStage, command);
		}else {
			command.payloadHandler.handlePayloadError(throwable, callingStage, command);
		}
	}
}

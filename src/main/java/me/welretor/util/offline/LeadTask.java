/*
 * Wraps one lead upload: execute posts the lead to the server on the calling thread and reports
 * the returned leads or any exception to the callback, with the lead as source.
 */
package me.welretor.util.offline;

import android.util.Log;

import java.util.List;

import me.welretor.api.ServerApi;
import me.welretor.api.model.v2.Lead;

public class LeadTask {

	public final Lead lead;

	public LeadTask(Lead lead) {
		this.lead = lead;
	}

	public void execute(TaskCallback callback) {
		try{
			List<Lead> leadsRet = ServerApi.createLead(lead);
			callback.onSuccess(leadsRet, lead);
		}catch(Exception e){
			Log.e("CacheBound","Execute Lead", e);
			callback.onTaskFailed(e, lead);
		}
	}

}

/*
 * Reports a campaign id to the server and turns notification data into a campaign Bundle.
 */
package com.dorribex.lib.campaign;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;

public interface CampaignHandler {
    void updateCampaignId(Context context, String token, String cid);
    Bundle buildCampaignBundle(Map<String, String> campaignData);
}

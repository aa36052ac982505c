package com.dorribex.lib.campaign.handler;

import android.content.Intent;
import android.os.Bundle;

import com.dorribex.lib.DorriBex;
import com.dorribex.lib.campaign.CampaignHandler;
import com.dorribex.lib.campaign.CampaignHandlerImpl;

/**
 * Creates the handler on the first request and returns that same instance afterwards.
 */
public class CampaignHandlerProvider {
    private static CampaignHandler handler;

    public static CampaignHandler getCampaignHandler() {
        if (handler == null) {
            handler = new CampaignHandlerImpl();
        }

        return handler;
    }


    /**
     * Returns cid only when the DORRIBEX_HANDLER bundle carries both keys and type is exactly
     * "dorribex". Every other case gives null, including a null intent, whose exception is caught.
     */
    public static String getCampaignId(Intent data) {
        try {
            if (data.getBundleExtra(DorriBex.EXTRA) == null) {
                return null;
            }

            Bundle dorriBexBundle = data.getBundleExtra(DorriBex.EXTRA);
            String type = dorriBexBundle.getString("type");
            String cid = dorriBexBundle.getString("cid");

            if (type == null || cid == null) {
                return null;
            }

            if (!type.equals("dorribex")) {
                return null;
            }
            return cid;
        } catch (Exception e) {
            return null;
        }
    }
}

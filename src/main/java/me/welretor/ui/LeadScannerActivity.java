/*
 * Turns the text of a scanned badge into a new, unsynced Lead, saves it and closes the screen.
 * handleScanCodeResult builds the lead with createLeadObject, then passes it to saveLeadinDb,
 * which hands it to LeadContentProviderAction. createLeadObject maps the scan format to a scan
 * type and, when both cloud-config settings are present, fills the lead's user fields from regex
 * capture groups. Any exception on this path shows a toast, logs the error and finishes the
 * activity instead of saving.
 */
package me.welretor.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.welretor.StateManager;
import me.welretor.api.model.LeadUser;
import me.welretor.api.model.v2.Lead;
import me.welretor.api.model.v2.User;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.offline.LeadContentProviderAction;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This activity is responsible to scan a QR code or linear barcode.
 * The result contains user information which is mapped to a lead object and is saved in DB to create an instance for next sync.
 *
 */
@SuppressLint("Registered")
public class LeadScannerActivity extends QRCodeActivity
{

    private static final int QRCODE = 1;
    private static final int BARCODE = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void handleScanCodeResult(String result, int formatCode)
    {

        try
        {

            Lead lead = createLeadObject(result, formatCode);

            saveLeadinDb(lead);
        }
        catch (Exception e)
        {
            // The activity closes on failure as well as on success, so no lead is saved for an
            // unrecognised scan.
            Toast.makeText(this, "Scanned Failed! Data not recognized", Toast.LENGTH_SHORT).show();
            Log.e("Offline", e.getMessage(), e);
            this.finish();

        }
    }

    /**
     * Create a Lead object from scanned result
     * @param scannedResult
     * @param scanType
     */
    private Lead createLeadObject(String scannedResult, int scanType)
    {
        Lead lead = new Lead();
        lead.setScannedData(scannedResult);
        LeadUser leadUser = new LeadUser();
        // 64 is the scanner's QR code format
        if(scanType == 64)
        {
            lead.setScanType(1);
        }
        else
            lead.setScanType(2);

        /* Cloud config */
        String cloudRegExpression = CloudConfigFileManager.getSetting (this, CloudConfigSetting.BADGE_SCAN_PARSE_EXPRESSION);
        String configParserString = CloudConfigFileManager.getSetting (this,CloudConfigSetting.BADGE_SCAN_PARSE_GROUPS);
        // Parsing runs only when both the expression and the group list are set; otherwise the
        // lead is saved with an empty LeadUser and only the raw scannedData.
        if (false == StringUtils.isEmpty(configParserString) && false == StringUtils.isEmpty(cloudRegExpression)) {
            // DOTALL lets the pattern span line breaks in multi-line payloads, and find() accepts
            // a match anywhere in the text; with no match the user fields stay unset.
            Pattern p = Pattern.compile(cloudRegExpression, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(scannedResult);
            if (m.find()) {
                int groupCount = m.groupCount ();
                // Group names pair with capture groups by position, so name i takes group i+1.
                // With expression (\d+)\^(\w+), names id,firstname and scan 42^Ann, the identifier
                // becomes 42 and the first name Ann. Names are compared ignoring case but are not
                // trimmed, so " firstname" with a leading space is ignored, as is any unknown
                // name.
                String[] groupNames = configParserString.split(",");

                for (int i = 0; i < groupNames.length; i++) {
                    // Names beyond the pattern's group count are skipped, so extra names never
                    // index past the groups; an optional group that did not take part yields null.
                    if (groupCount > i) {
                        String group = m.group (i+1);
                        if (groupNames[i].equalsIgnoreCase("id")) leadUser.setIdentifier(group);
                        else if (groupNames[i].equalsIgnoreCase("firstname")) leadUser.setFirstName(group);
                        else if (groupNames[i].equalsIgnoreCase("lastname")) leadUser.setLastName(group);
                        else if (groupNames[i].equalsIgnoreCase("email")) leadUser.setEmailAddress(group);
                        else if (groupNames[i].equalsIgnoreCase("title")) leadUser.setTitle(group);
                        else if (groupNames[i].equalsIgnoreCase("company")) leadUser.setCompany(group);
                    }
                }
            }
        }

        // The same timestamp feeds the creation date, so created and tryNextStamp start equal.
        lead.setTryNextStamp(System.currentTimeMillis());
        lead.setSynced(false);
        lead.setLeadUser(leadUser);
        lead.setSource(1);
        // The temp id is a random 15-character alphanumeric string and is not taken from the scan.
        lead.setTempId(RandomStringUtils.randomAlphanumeric(15));
        lead.setCreated(new Date(lead.getTryNextStamp()));

        User user = new User ();
        // The lead is attributed to the logged-in user id kept by StateManager.
        user.setId(StateManager.getUserId(this));
        lead.setUser(user);

        return lead;

    }

    /**
     * Save lead in DB using ContentProvider using Async task.
     */
    private void saveLeadinDb(Lead lead)
    {
        // finish is called as soon as execute returns, without waiting for the save to complete.
        new LeadContentProviderAction(this).execute(lead);
        this.finish();
    }




}

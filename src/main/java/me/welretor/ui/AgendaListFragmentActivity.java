/*
 * Opens AgendaViewFragment for one topic. createIntent stores the topic id as an extra, and
 * onCreatePane copies it into the fragment arguments under the key "ARGS".
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.ui.agenda.AgendaViewFragment;

public class AgendaListFragmentActivity extends BaseNavigationDrawerFragmentActivity {


    public static final String TOPIC_ID = "topicId";

    public static Intent createIntent(Context context, String topicId){
        Intent i = new Intent(context, AgendaListFragmentActivity.class);
        i.putExtra(TOPIC_ID, topicId);
        return i;
    }
    

    @Override
    protected Fragment onCreatePane() {
        AgendaViewFragment fragment = new AgendaViewFragment();
        Bundle bundle =  new Bundle();
        // getExtras returns null when the intent carries no extras, so the launching intent must
        // come from createIntent or carry the topic id some other way.
        String topicId = getIntent().getExtras().getString(AgendaListFragmentActivity.TOPIC_ID);        
        bundle.putString("ARGS", topicId);
        fragment.setArguments(bundle);        
        return fragment;
    }

}

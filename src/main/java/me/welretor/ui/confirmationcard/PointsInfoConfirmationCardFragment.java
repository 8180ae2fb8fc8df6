/*
 * Shows the points card: the current user's name and picture, the confirmation's score, how far
 * the user is from the leader, a progress bar of score against leader score, and one row for each
 * point award. onAttach keeps the context and onCreate reads the Confirmation from the arguments
 * and looks up the primary color. onCreateView builds the views from these, and onViewCreated
 * animates the progress bar that onCreateView stored. That order matters, because the later
 * callbacks read fields that only the earlier ones set.
 */
package me.welretor.ui.confirmationcard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.model.Confirmation;
import me.welretor.api.model.PointAward;
import me.welretor.api.model.v2.User;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.CircularPersonView;

public class PointsInfoConfirmationCardFragment extends BaseConfirmationCardFragment {
	private Confirmation mConfirmation;
	private Context mContext;
	private View mProgressBar;
	private int mPrimaryColor;
	
	public static PointsInfoConfirmationCardFragment createInsatance(Confirmation confirmation) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("ARGS", confirmation);
		PointsInfoConfirmationCardFragment pointsInfoConfirmationCardFragment = new PointsInfoConfirmationCardFragment();
		pointsInfoConfirmationCardFragment.setArguments(bundle);
		return pointsInfoConfirmationCardFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mConfirmation = (Confirmation) getArguments().getSerializable("ARGS");
		if (mConfirmation == null) {
			getActivity().finish();
		}
		
		
		// Looked up once here and reused in onCreateView for the progress bar and for every award
		// value.
		mPrimaryColor = UIUtils.getPrimaryColor(getActivity());
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for the user lookup in onCreateView, which runs after onAttach.
		mContext = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.confirmation_card_points_info, null);
		
	  User user = StateManager.getUser(mContext);
	  // With no stored user, the name and picture views keep their layout defaults.
	  if (user != null) {
	    TextView nameTextView = (TextView) view.findViewById(R.id.confirmation_card_points_info_user_name);
	    CircularPersonView userImageView = (CircularPersonView) view.findViewById(R.id.confirmation_card_points_info_user_image);
	    nameTextView.setText(user.createUserViewName());
	    userImageView.setData(user);
	  }
	  
	  TextView userPointsTextView = (TextView) view.findViewById(R.id.confirmation_card_points_info_total_points);
	  // The score is shown with a leading space, e.g. a score of 90 shows as " 90".
	  userPointsTextView.setText(" " + mConfirmation.getScore());
	  
	  TextView pointTillLeadTextView = (TextView) view.findViewById(R.id.confirmation_card_points_info_until_lead);

	  if (mConfirmation.isLeader()) {
	  pointTillLeadTextView.setText(getString(R.string.leader_point_info));
	  }
	  else {
	  // Points still needed to take the lead: a leader score of 120 and a score of 90 give 30 in
	  // the format string.
	  pointTillLeadTextView.setText(String.format(getString(R.string.point_to_lead_point_info), mConfirmation.getLeaderScore() - mConfirmation.getScore()));
	  }
	  
	  mProgressBar = view.findViewById(R.id.confirmation_card_points_info_progress_bar);
	  mProgressBar.setBackgroundColor(mPrimaryColor);
	  
	  // The cast makes the division fractional, so 90 / 120 gives 0.75 where integer division
	  // would give 0. With zero width and this weight, the parent LinearLayout gives the bar that
	  // share of its free space.
	  float weight = (float) mConfirmation.getScore() / mConfirmation.getLeaderScore();
	  mProgressBar.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight));

	  if(mConfirmation.getPointAwards() != null && mConfirmation.getPointAwards().size() > 0) {
		  LinearLayout pointInfoContainer = (LinearLayout) view.findViewById(R.id.confirmation_card_points_info_list);
		  
		  for (PointAward pointAward: mConfirmation.getPointAwards()) {
			  // Each award gets its own row, added in the order the awards come. The row shows the
			  // value in the primary color with a "+" prefix, e.g. "+10", next to its reason.
			  ViewGroup targetLayout = (ViewGroup) inflater.inflate(R.layout.confirmation_card_points_earned_item, null);
			  
			  TextView pointValueText  = (TextView) targetLayout.findViewById(R.id.point_awarded);
			  pointValueText.setTextColor(mPrimaryColor);
			  pointValueText.setText("+" + pointAward.getPoints());
			  ((TextView) targetLayout.findViewById(R.id.reason)).setText(pointAward.getReason());
			  
			  pointInfoContainer.addView(targetLayout);
		  }
	  }
		
		return view;
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onViewCreated(View view, Bundle savedInstanceState) {
	  super.onViewCreated(view, savedInstanceState);
	  
	  if (UIUtils.isHoneycombOrGreater()) {
  		// A pivot at the left edge makes the bar grow rightwards instead of outwards from its
  		// centre. setPivotX needs Honeycomb, hence the version check and the lint suppression.
  		mProgressBar.setPivotX(0);
  		
  		ObjectAnimator anim = ObjectAnimator.ofFloat(mProgressBar, "scaleX", 0F, 1F);
  		
  		anim.addListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animation)    {
              // The bar is made visible only when the animation actually begins, after the start
              // delay.
              mProgressBar.setVisibility(View.VISIBLE);
          }

          @Override
          public void onAnimationEnd(Animator animation) {}
          @Override
          public void onAnimationCancel(Animator animation) {}
          @Override
          public void onAnimationRepeat(Animator animation) {};        
  		});
  		
      // Waits 500 ms, then grows the bar over 1200 ms, slowing towards the end. Below Honeycomb
      // the bar is left as laid out, with no animation.
      anim.setDuration(1200);
      anim.setStartDelay(500);
      anim.setInterpolator(new DecelerateInterpolator());
      anim.start(); 
	  }
	}
}

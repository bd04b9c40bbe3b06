/*
 * Hosts a JumpFragment built from the intent's "url" and "title" extras and an optional "search"
 * hint, and tells it to refresh when a screen it started returns RESULT_REFRESH. Title, hint and
 * url are saved in instance state and read back on recreation. On recreation no new fragment is
 * added; the one the fragment manager restored is looked up again, so mFragment keeps pointing at
 * the fragment on screen.
 */
package com.rentalio.umasou.app.activity;

import android.content.Intent;
import android.os.Bundle;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.config.Constants;
import com.rentalio.umasou.app.fragment.JumpFragment;

public class JumpActivity extends BaseActivity {
  private JumpFragment mFragment;
  private String searchHint;
  private String title;
  private String url;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_common);
    // The intent must carry extras, since getExtras() is dereferenced without a check.
    title = getIntent().getExtras().getString("title");
    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle(title);
    }
    url = getIntent().getExtras().getString("url");
    mFragment = JumpFragment.newInstance(url, getIntent().getExtras().getString("title"));
    searchHint = getIntent().getExtras().getString("search");
    // The hint goes into the fragment's arguments after newInstance, so the fragment finds it next
    // to the url and title.
    if(searchHint!=null){
      Bundle arg = mFragment.getArguments();
      arg.putString("search", searchHint);
      mFragment.setArguments(arg);
    }
    // On recreation the fragment manager has already restored the page fragment.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mFragment).commit();
    }
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Three request codes (saving a multi-post, the generic refresh, and text editing) all trigger
    // the same refresh; other codes or results go to the base class.
    if (resultCode == Constants.RESULT_REFRESH) {
      switch (requestCode) {
        case MultiPostActivity.SAVE_REQUEST:
        case Constants.REQUEST_REFRESH:
        case EditTextActivity.EDIT_REQUEST: //edit
          mFragment.refresh();
          break;
        default:
          super.onActivityResult(requestCode, resultCode, data);
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  public JumpFragment getFragment() {
    return mFragment;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putString("title", title);
    savedInstanceState.putString("searchHint", searchHint);
    savedInstanceState.putString("url", url);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    title = savedInstanceState.getString("title");
    searchHint = savedInstanceState.getString("searchHint");
    url = savedInstanceState.getString("url");
    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle(title);
    }
    // The page fragment the fragment manager restored is kept, with its own state.
    mFragment = (JumpFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    // The saved hint is written into the restored fragment's arguments as well, matching what
    // onCreate does for a new fragment.
    if(searchHint!=null){
      Bundle arg = mFragment.getArguments();
      arg.putString("search", searchHint);
      mFragment.setArguments(arg);
    }
  }
}

/*
 * Shows a list of past game results and, when a row is tapped, a dialog with that game's saved
 * board. newInstance puts a newline-separated history string into the arguments bundle. onCreate
 * splits that string into History rows with getHistoryList and reads display preferences. The
 * anonymous adapter then binds each row's formatted fields into list_item views. Each History
 * parses one comma-separated line of integers and formats it using the fragment's mShowSeconds
 * flag and localized strings. A row tap passes its position plus one to pastPuzzleDialog, where
 * PastPuzzleView loads and draws that saved board with the same color and font preferences.
 */
package jp.gr.java_conf.asatech.android.extraordinarysudokufree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * List of past results.
 * Use the {@link HistoryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HistoryFragment extends ListFragment {

  // the fragment initialization parameters
  private static final String ARG_STRING_HISTORY = "string_history";

  /**
   * onAttach reads this value and reports it to MainActivity through fragmentAttached.
   */
  private static final String ARG_FRAGMENT_NUMBER = "fragment_number";

  private String mStringHistory;

  /**
   * Stays null until onCreate runs with arguments; the adapter counts a null array as an empty
   * list.
   */
  private History[] mHistory;

  /**
   * When set, both the header and each row's term show hours:minutes:seconds instead of
   * hours:minutes.
   */
  private boolean mShowSeconds;

  private boolean mLightColors;

  private boolean mHandwrittenFont;
  /**
   * Takes effect only together with mHandwrittenFont, because pastPuzzleDialog passes the two
   * flags ANDed.
   */
  private boolean mHandwrittenThin;

  private BaseAdapter mListAdapter = new BaseAdapter() {
    @Override
    public int getCount() {
      return (mHistory == null ? 0 : mHistory.length);
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      // Ids are one-based, matching the count that a click passes to pastPuzzleDialog.
      return position + 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

      // A new row is inflated only when the list offers no recycled view; every text field below
      // is overwritten either way, so a reused row shows no stale data.
      if (convertView == null) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        convertView = inflater.inflate(R.layout.list_item, parent, false);
      }

      TextView tv = (TextView) convertView.findViewById(R.id.text_serial);
      tv.setText(mHistory[position].getSerial());
      tv = (TextView) convertView.findViewById(R.id.text_score);
      tv.setText(mHistory[position].getScore());
      tv = (TextView) convertView.findViewById(R.id.text_term);
      tv.setText(mHistory[position].getTerm());
      tv = (TextView) convertView.findViewById(R.id.text_date_time);
      tv.setText(mHistory[position].getDateTime());
      tv = (TextView) convertView.findViewById(R.id.text_puzzle);
      tv.setText(mHistory[position].getPuzzle());

      final int positionF = position;

      // The listener is replaced on every bind, so a recycled row opens the dialog for its current
      // position rather than the one it was first built for.
      View pt = convertView.findViewById(R.id.primary_target);
      pt.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          History his = mHistory[positionF];
          // The one-based position picks which saved puzzle setPastPuzzle loads and becomes the
          // dialog title prefix.
          pastPuzzleDialog(positionF + 1, his.getPastPuzzleTitle());
        }
      });

      return convertView;
    }
  };

  /**
   * Use this factory method to create a new instance of
   * this fragment using the provided parameters.
   *
   * @param fragmentNumber Parameter 1.
   * @param stringHistory Parameter 2.
   * @return A new instance of fragment HistoryFragment.
   */
  public static HistoryFragment newInstance(int fragmentNumber, String stringHistory) {
    HistoryFragment fragment = new HistoryFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_FRAGMENT_NUMBER, fragmentNumber);
    args.putString(ARG_STRING_HISTORY, stringHistory);
    fragment.setArguments(args);
    return fragment;
  }

  public HistoryFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments, mHistory stays null and the preference flags keep their false field
    // defaults, so the list shows nothing.
    if (getArguments() != null) {
      mStringHistory = getArguments().getString(ARG_STRING_HISTORY);
      mHistory = getHistoryList(mStringHistory);
      // The cast requires the host to be MainActivity; any other activity throws
      // ClassCastException here.
      MainActivity activity = (MainActivity) getActivity();
      SharedPreferences prefe = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
      mShowSeconds = prefe.getBoolean("ShowSeconds", false);
      mLightColors = prefe.getBoolean("LightColors", false);
      // The handwritten font defaults to on when the preference was never saved, and the other
      // three flags default to off.
      mHandwrittenFont = prefe.getBoolean("HandwrittenFont", true);
      mHandwrittenThin = prefe.getBoolean("HandwrittenThin", false);
    }
    setListAdapter(mListAdapter);
  }

  @Override
  public void onStart() {
    super.onStart();
    TextView tv = (TextView) getView().findViewById(R.id.history_header);
    // The header variant matches the term column, which gains a seconds field when mShowSeconds is
    // set.
    if (mShowSeconds) {
      tv.setText(getString(R.string.history_header_sec));
    } else {
      tv.setText(getString(R.string.history_header));
    }
    getView().findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
          // Closing pops the back stack, and does nothing once the fragment has no manager.
          fragmentManager.popBackStack();
        }
      }
    });
  }

  /**
   * The arguments are read here without the null check that onCreate makes, so this relies on
   * creation through newInstance; onAttach runs before onCreate.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    ((MainActivity) activity).fragmentAttached(getArguments().getInt(ARG_FRAGMENT_NUMBER));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_history, container, false);
  }

  /**
   * The dialog title is successCnt, two spaces, then title. The same count selects the saved
   * puzzle for the board view.
   */
  private void pastPuzzleDialog(int successCnt, String title) {
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    View layout = inflater.inflate(R.layout.past_puzzle_dialog, (ViewGroup) getActivity().findViewById(R.id.layout_root));

    PastPuzzleView pastPuzzleView = (PastPuzzleView) layout.findViewById(R.id.puzzle_view);
    // Colors and font go in before the puzzle is loaded, since the view reads them when it first
    // lays out. The thin-digit code is enabled only with the handwritten font.
    pastPuzzleView.setColorIdx(mLightColors, mHandwrittenFont, mHandwrittenThin && mHandwrittenFont);
    pastPuzzleView.setPastPuzzle(successCnt);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(successCnt + "  " + title)
            .setView(layout)
            .setPositiveButton(getString(R.string.button_close), null);

    // The positive button has a null listener, so pressing it only dismisses the dialog.
    builder.show();

  }

  public interface OnFragmentInteractionListener {
    void onFragmentInteraction(String uri);
  }

  /**
   * An inner, non-static class: it calls the fragment's getString and reads mShowSeconds, so
   * instances need the fragment attached to an activity.
   */
  final class History {
    private int mSerial;
    private int mScore;
    private int mTerm;
    private int mDate;
    private int mTime;
    private int mPuzzle;
    private boolean mJapanese;

    // line format: serial,score,term,date,time,puzzle
    public History(String line){

      // This decides per row whether the dates below use numeric or English month-name formatting.
      mJapanese = getString(R.string.language).equals("Japanese");

      // Each of the first five fields must be 1 to 8 characters before its comma. At the first
      // field that fails this, parsing stops and the remaining fields stay 0. The sixth field is
      // everything after the fifth comma. A non-numeric field throws NumberFormatException.
      int idx = line.indexOf(',');
      if( 1 <= idx && idx <= 8 ) {
        mSerial = Integer.parseInt(line.substring(0, idx));
        line = line.substring(idx+1, line.length());
        idx = line.indexOf(',');
        if( 1 <= idx && idx <= 8 ) {
          mScore = Integer.parseInt(line.substring(0, idx));
          line = line.substring(idx+1, line.length());
          idx = line.indexOf(',');
          if( 1 <= idx && idx <= 8 ) {
            mTerm = Integer.parseInt(line.substring(0, idx));
            line = line.substring(idx+1, line.length());
            idx = line.indexOf(',');
            if( 1 <= idx && idx <= 8 ) {
              mDate = Integer.parseInt(line.substring(0, idx));
              line = line.substring(idx+1, line.length());
              idx = line.indexOf(',');
              if( 1 <= idx && idx <= 8 ) {
                mTime = Integer.parseInt(line.substring(0, idx));
                mPuzzle = Integer.parseInt(line.substring(idx+1, line.length()));
              }
            }
          }
        }
      }
    }

    public String getSerial(){
      // The serial is right-aligned in width 2 plus a trailing space, so 7 becomes " 7 ".
      return String.format(Locale.US,"%2d ", mSerial);
    }

    public String getScore(){
      // Scores below 100 get width 4 and others width 3, so 85 gives "   85 " and 150 gives " 150
      // ".
      String  str = ( mScore < 100 ? String.format(Locale.US," %4d ", mScore) : String.format(Locale.US,  " %3d ", mScore));
      return str;
    }

    public String getTerm(){
      // mTerm is in seconds: 3725 gives minutes 62, shown as " 01:02:05 " with seconds or " 01:02
      // " without.
      int minutes = (mTerm / 60);

      if( mShowSeconds ) {
        return String.format(Locale.US,  " %02d:%02d:%02d ", (minutes / 60), (minutes % 60), (mTerm % 60));
      } else {
        return String.format(Locale.US,  " %02d:%02d ", (minutes / 60), (minutes % 60));
      }
    }

    public String getDateTime(){
      String str;
      if(mJapanese) {
        // mDate packs year*10000+month*100+day and mTime packs hours*10000+minutes*100+seconds.
        // Seconds are dropped, so a time of 93015 shows as 09:30.
        str = String.format(Locale.US,  " %04d/%02d/%02d \n %02d:%02d ", (mDate / 10000), (mDate%10000/100), (mDate%100), (mTime / 10000), (mTime%10000/100));
      } else {
        // The month must be 1 to 12 to index strMon, or the lookup throws
        // ArrayIndexOutOfBoundsException. In this branch the day is not zero-padded.
        int mon = (mDate%10000/100) - 1;
        String[] strMon = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        String  strTime = String.format(Locale.US,  " \n %02d:%02d ", (mTime / 10000), (mTime%10000/100));

        str = " " + strMon[mon] + " " + (mDate%100) + " " + (mDate / 10000) + strTime;
      }

      return str;
    }

    public String getPuzzle(){
      // A puzzle code of 0 shows the boss label; any other value shows the warming-up label.
      String  str = ( mPuzzle == 0 ? getString(R.string.history_boss) : getString(R.string.history_warming_up) );
      return " " + str;
    }

    /**
     * Holds the same data as getPuzzle and getDateTime, on one line without the leading spaces and
     * line break, for the dialog title.
     */
    public String getPastPuzzleTitle(){
      String strPuzzle = ( mPuzzle == 0 ? getString(R.string.history_boss) : getString(R.string.history_warming_up) );

      String strDateTime;
      if(mJapanese) {
        strDateTime = String.format(Locale.US,  "%04d/%02d/%02d  %02d:%02d", (mDate / 10000), (mDate%10000/100), (mDate%100), (mTime / 10000), (mTime%10000/100));
      } else {
        int mon = (mDate%10000/100) - 1;
        String[] strMon = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        String  strTime = String.format(Locale.US,  "  %02d:%02d", (mTime / 10000), (mTime%10000/100));
        strDateTime = strMon[mon] + " " + (mDate%100) + " " + (mDate / 10000) + strTime;
      }

      String str = strPuzzle + "  " + strDateTime;

      return str;
    }
  }

  public History[] getHistoryList(String history){
    ArrayList<History> alist = new ArrayList<>();
    int idx;
    while(true) {
      idx = history.indexOf('\n');
      // The loop stops when no newline remains (indexOf gives -1) or the next line is shorter than
      // 11 characters. Everything after that point, including a final line with no newline, is
      // dropped.
      if (idx < 11) break;
      alist.add(new History(history.substring(0, idx)));
      history = history.substring(idx + 1, history.length());
    }
    // The list is copied element by element into a typed History array for the adapter.
    Object[] aObject = alist.toArray();
    History[] hstTmp = new History[aObject.length];
    for(int i = 0; i < aObject.length; i++){
      hstTmp[i] = (History)aObject[i];
    }
    return hstTmp;
  }
}

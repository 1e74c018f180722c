/*
 * Shows a month's game release schedule, scraped from a web page, as a table with month navigation
 * and a platform filter. onCreate and each button tap set url (and for the filter,
 * selectedSystem), show a progress dialog and start a new worker thread. run calls getData, which
 * fills six parallel lists plus the previous and next month links, then signals handler. handler
 * builds the table rows on the UI thread and dismisses the dialog. Tapping a title opens a
 * search-results page for that title through an ACTION_VIEW intent.
 */
package com.nordetro.japgamerelease;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class JapGameReleasesActivity extends Activity implements OnClickListener, Runnable{
		
	/**
	 * Holds the most recently parsed page; getData replaces it on each of its three fetches.
	 */
	Document doc;
	Button btnPrev,btnNext,btnNow,btnFilter;
	Thread thread;
	/**
	 * url is the page the next fetch loads; prevUrl and nextUrl keep the last month links found
	 * and stay unchanged when a page has none.
	 */
	String url = "http://kakaku.com/game/release/",prevUrl = "",nextUrl = "";
	/**
	 * error stays empty on success; getData copies errmsg into it on failure, and handler shows
	 * and then clears it.
	 */
	String error = "",errmsg = "エラーが発生しました。インターネットに接続しているのを確認して、携帯の「戻る」のボタンを押して再度実行してください";
	/**
	 * Parallel lists: index i of arrTitle, arrDay, arrMaker, arrPrice and arrCategory describe one
	 * release, and arrUrl holds the search link for each displayed row.
	 */
	ArrayList<String> arrTitle,arrCategory,arrDay,arrMaker,arrPrice,arrUrl;
	
	TableLayout tl;
	ProgressDialog dialog;
	
	/**
	 * "All" shows every row; any other value must equal a category image's alt text for a row to
	 * be shown.
	 */
	String selectedSystem = "All";
	boolean check = false;
	/**
	 * Prefix for the per-title search link; the Shift-JIS encoded title is appended to it.
	 */
	String baseUrl = "http://kakaku.com/search_results/";
	
	Spinner spin;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {


		// allow network

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			// Disables StrictMode checks for the main thread on releases after Gingerbread.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Turns off HTTP connection reuse for the platform URL connections that Jsoup uses.
		System.setProperty("http.keepAlive", "false");
			
		// admob based on layout
		AdView adView = findViewById(R.id.adView);				
		adView.loadAd(new AdRequest.Builder().build());
		
		// drop down
		spin = findViewById(R.id.spinner1);
		    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.systems, android.R.layout.simple_spinner_item);
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spin.setAdapter(adapter);
		
		// tablelayout		
		tl = findViewById(R.id.tableLayout1);
				
		// buttons
		btnPrev = findViewById(R.id.btnPrev);
		btnPrev.setOnClickListener(this);
		
		btnNext = findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);
		
		btnNow = findViewById(R.id.btnNow);
		btnNow.setOnClickListener(this);
		
		btnFilter = findViewById(R.id.btnFilter);
		btnFilter.setOnClickListener(this);
		
		// arraylists
		arrDay = new ArrayList<String>();
		arrTitle = new ArrayList<String>();
		arrMaker = new ArrayList<String>();
		arrPrice = new ArrayList<String>();
		arrCategory = new ArrayList<String>();
		arrUrl = new ArrayList<String>();
		
		// The dialog stays up until handler dismisses it after the first fetch.
		dialog = ProgressDialog.show(this,"検索中", "お待ちください",true);
		
		thread = new Thread(this);
		thread.start();	
		
	}
	
	@Override
	public void onClick(View v) {
						
		// Clears the old results before a new fetch so that the parallel lists start aligned at
		// index 0.
		arrDay.clear();
		arrCategory.clear();
		arrTitle.clear();
		arrMaker.clear();
		arrPrice.clear();
		arrUrl.clear();
		tl.removeAllViews();
		
		dialog = ProgressDialog.show(this,"検索中", "お待ちください",true);
		
		// Prev and Next reuse the links scraped by the last fetch, so they point to the months
		// next to the page last loaded.
		if(v.getId()==btnPrev.getId()){
			url = prevUrl;
		}		
		else if(v.getId()==btnNext.getId()){
			
			url = nextUrl;
		}
		else if(v.getId()==btnNow.getId()){
			url = "http://kakaku.com/game/release/";
		}
		else if(v.getId()==btnFilter.getId()){			
			// Spinner positions map onto the system names in R.array.systems; the filter reloads
			// the current url, and the chosen system stays in effect for later month navigation.
			switch (spin.getSelectedItemPosition()) {
			case 0:
				selectedSystem = "All";			
				break;
			case 1:
				selectedSystem = "PS3";			
				break;
			case 2:
				selectedSystem = "PS4";			
				break;
			case 3:
				selectedSystem = "PS2";			
				break;
			case 4:
				selectedSystem = "PSP";			
				break;
			case 5:
				selectedSystem = "PlayStation Vita";			
				break;
			case 6:
				selectedSystem = "Wii U";			
				break;
			case 7:
				selectedSystem = "Wii";			
				break;
			case 8:
				selectedSystem = "Nintendo 3DS";			
				break;
			case 9:
				selectedSystem = "NDS";			
				break;
			case 10:
				selectedSystem = "Xbox One";			
				break;
			case 11:
				selectedSystem = "Xbox 360";			
				break;
			case 12:
				selectedSystem = "PCゲーム";			
				break;			
			default:
				break;
			}
						
		}
				
		thread = new Thread(this);
		thread.start();	
		
	}
	
	@Override
	public void run() {
		
		getData();		
		
		// Sent whether getData succeeded or not; handler tells the two cases apart by error.
		handler.sendEmptyMessage(0);		
	}
	

	/**
	 * Loads url three times, once each for the previous link, the next link and the schedule
	 * table. It returns false, with error set, at the first failure.
	 */
	public boolean getData(){

		try {
			doc = Jsoup.connect(url).get();		
		} catch (Exception e) {			
			error = errmsg;
			return false;
		}	
		
		
		Elements elPrev = doc.select("p.backMonth a");
		// When there are several matches, the last link found wins.
		for (Element elPrev2 : elPrev){		
			prevUrl = elPrev2.attr("href");						
		}		
		
		try {
			doc = Jsoup.connect(url).get();		
		} catch (IOException e) {	
			error = errmsg;
			return false;
		}	
		
		Elements elNext = doc.select("p.nextMonth a");
		
		for (Element elNext2 : elNext){		
			nextUrl = elNext2.attr("href");						
		}	
		
		String day = "";
		
		try {
			doc = Jsoup.connect(url).get();
			Elements el = doc.select("table#titleSche td");				
			
			// Walks every table cell in document order. A day cell (weekly, sat or sun) updates
			// day, and each later title cell takes that day until the next day cell. For example,
			// a sat cell followed by two title cells gives both titles the Saturday text.
			for (Element e : el) {
									
				if(e.attr("class").contains("weekly")){
					day = e.text();					
				}
				else if (e.attr("class").contains("sat")) {					
					day = e.text();
				}
				else if (e.attr("class").contains("sun")) {					
					day = e.text();
				}
				
				if(e.attr("class").contains("gameCategory")){
					
					// The platform comes from the alt text of the category image, not from the
					// title.
					arrCategory.add(e.select("img").attr("alt"));
					
				}					
				
				if(e.attr("class").contains("gameTitle")){
					
					String s = e.text();					
					
					// Platform tags in the title are replaced by spaces, since the category column
					// already carries the platform.
					s = s.replace("[PS3]", " ").
							replace("[Xbox 360]", " ").
							replace("[3DS]", " ").
							replace("[DS]", " ").
							replace("[PS2]", " ").
							replace("[PSP]", " ").
							replace("[Wii]", " ").
							replace("[PS4]", " ").
							replace("[Xbox One]", " ").
							replace("[Wii U]", " ").
							replace("[PSVita]", " ");
					
					arrTitle.add(s);					
					arrDay.add(day);
				}
					
				if(e.attr("class").contains("gameProduct")){									
					arrMaker.add(e.text());		
				}
				if(e.attr("class").contains("gamePrice")){
					 arrPrice.add(e.text());
				}				
			}	
		} catch (Exception e) {					
			error = errmsg;
			return false;
		}
		return true;
	}	
	

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {	
			
			// Tests for a non-empty message; error starts as "", so a successful fetch takes the
			// else branch.
			if(error.length()>1){
				
				// データが取得できない場合メッセージを表示
								
				TableRow tr = new TableRow(getApplicationContext());
				TableRow.LayoutParams lp = new TableRow.LayoutParams();
				lp.setMargins(2, 2, 2, 2);
				tr.setBackgroundColor(Color.BLACK);

				TextView tv = new TextView(getApplicationContext());			
				tv.setText(error);
				tr.addView(tv, lp);					

				tl.addView(tr);	
				
				error= "";
				
			}
			else {
								
				// arrUrl is rebuilt here so that each of its indexes matches a displayed row's
				// view id.
				arrUrl.clear();				
				
				if(selectedSystem.equals("All")){
					
					for (int counter=0;counter<arrTitle.size();counter++){
						
						TableRow tr = new TableRow(getApplicationContext());
						TableRow.LayoutParams lp = new TableRow.LayoutParams();
						lp.setMargins(2, 2, 2, 2);
						tr.setBackgroundColor(Color.BLACK);

						TextView tv = new TextView(getApplicationContext());			
						tv.setText(arrDay.get(counter));
						// The same params object is shared by all four cells, so weight 1 with
						// width 0 gives each column an equal share of the row.
						lp.weight = 1;
						lp.width  = 0;
						tv.setTextSize(11);
						tv.setTextColor(0xffb2b1b1);
						tv.setLayoutParams(lp);
						tr.addView(tv, lp);
						
						tv = new TextView(getApplicationContext());
						// An id of counter+111 lets the click listener find its search link; for
						// example, the third row (counter 2) gets id 113 and opens arrUrl.get(2).
						tv.setId(counter+111);
						tv.setLayoutParams(lp);
						tv.setTextSize(12);
						tv.setTextColor(0xffd8d9d9);						

						String tmpTitle;

						try {
							// Drops everything from the first "[" onward, so "Game [Limited]"
							// searches for "Game ". When there is no "[", indexOf returns -1 and
							// substring throws, so the whole title is used.
							tmpTitle = arrTitle.get(counter).substring(0, arrTitle.get(counter).indexOf("["));
						}
						catch (StringIndexOutOfBoundsException e) {
							tmpTitle = arrTitle.get(counter);
						}
						try {
							// If Shift-JIS is unsupported, a toast is shown and the unencoded
							// title is used.
							tmpTitle = URLEncoder.encode(tmpTitle, "Shift-JIS");
						}catch (UnsupportedEncodingException e) {
							Toast.makeText(getApplicationContext() , "エラーが発生しました", Toast.LENGTH_SHORT).show();
						}						

						arrUrl.add(baseUrl + tmpTitle);

						// A title that is just a non-breaking space is shown without a category
						// suffix.
						if(arrTitle.get(counter).equals("\u00a0")){
							tv.setText(arrTitle.get(counter));
						}
						else{
							// Assumes arrCategory has an entry at every title index.
							tv.setText(arrTitle.get(counter) + " [" + arrCategory.get(counter) + "]");
						}

						tv.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {

								try{
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arrUrl.get(v.getId()-111)));    		     
								startActivity(intent);
								}
								catch (Exception e) {
									Toast.makeText(getApplicationContext(),
											e.getMessage(),
									        Toast.LENGTH_SHORT).show();
								}
							}		        	
						});

						tr.addView(tv, lp);
						
						tv = new TextView(getApplicationContext());
						tv.setLayoutParams(lp);
						tv.setTextSize(10);
						tv.setTextColor(0xffb2b1b1);
						tv.setText(arrMaker.get(counter));
						tr.addView(tv, lp);		
						
						tv = new TextView(getApplicationContext());
						tv.setLayoutParams(lp);
						tv.setTextSize(12);
						tv.setTextColor(0xffd8d9d9);
						tv.setText(arrPrice.get(counter));
						tr.addView(tv, lp);										

						tl.addView(tr);					
					
					}	
					
				}					
				else{
					
					int cnt = 0;
					
					for (int counter=0; counter<arrTitle.size(); counter++){
						
						// Only rows whose category alt text equals the chosen system are built.
						if(selectedSystem.equals(arrCategory.get(counter))){
							
							TableRow tr = new TableRow(getApplicationContext());
							TableRow.LayoutParams lp = new TableRow.LayoutParams();
					     	lp.setMargins(2, 2, 2, 2);
					     	tr.setBackgroundColor(Color.BLACK);
					     	
					     	TextView tv = new TextView(getApplicationContext());			     	
							tv.setText(arrDay.get(counter));
							lp.weight = 1;
							lp.width  = 0;
							tv.setTextSize(11);
							tv.setTextColor(0xffb2b1b1);
							tv.setLayoutParams(lp);
							tr.addView(tv, lp);
							
							tv = new TextView(getApplicationContext());							
							tv.setLayoutParams(lp);
							tv.setTextSize(12);
							tv.setTextColor(0xffd8d9d9);									

							String tmpTitle;

							try {
								tmpTitle = arrTitle.get(counter).substring(0, arrTitle.get(counter).indexOf("["));
							}
							catch (StringIndexOutOfBoundsException e) {
								tmpTitle = arrTitle.get(counter);
							}
							try {
								tmpTitle = URLEncoder.encode(tmpTitle, "Shift-JIS");
							}catch (UnsupportedEncodingException e) {
								Toast.makeText(getApplicationContext() , "エラーが発生しました", Toast.LENGTH_SHORT).show();
							}
								
							arrUrl.add(baseUrl + tmpTitle);

							tv.setText(arrTitle.get(counter));
							
							// Here ids come from cnt, not counter, because arrUrl only gains
							// entries for matching rows. The n-th shown row gets 222+n and maps
							// back to arrUrl index n.
							tv.setId(cnt+222);
							cnt++;
							
							tv.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {

									try{
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arrUrl.get(v.getId()-222)));    		     
									startActivity(intent);
									}
									catch (Exception e) {
										Toast.makeText(getApplicationContext(),
												e.getMessage(),
										        Toast.LENGTH_SHORT).show();
									}
								}		        	
							});
							
							tr.addView(tv, lp);
							  
							tv = new TextView(getApplicationContext());			     	
							tv.setLayoutParams(lp);
							tv.setTextSize(10);
							tv.setTextColor(0xffb2b1b1);
							tv.setText(arrMaker.get(counter));
							tr.addView(tv, lp);		
							
							tv = new TextView(getApplicationContext());			     	
							tv.setLayoutParams(lp);
							tv.setTextSize(12);
							tv.setTextColor(0xffd8d9d9);
							tv.setText(arrPrice.get(counter));
							tr.addView(tv, lp);										

							tl.addView(tr);
							
						}
						
					}		
					
				}
				
			}	
			
			try{
				// Any exception from dismissing the dialog is ignored.
				dialog.dismiss();
			}catch (Exception e){
				
			}
			
		}
		
		
	};
	
}

/*
 * Downloads the missing question and answer sides of stored flashcards. onCreate counts total and
 * empty cards and either shows progress or goes straight to the done layout, and a single button
 * toggles start and stop. Task works in the background through the flashcards rows that have a
 * NULL side. It fetches each side from ZalvinorClient and writes it back, reporting progress as
 * total minus remaining. The volatile stopped flag is set on the UI thread and checked between
 * cards, so a stop takes effect only after the current card.
 */
package com.zalvinor.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvinor.android.client.ZalvinorClient;
import com.zalvinor.android.client.ZalvinorClientException;
import com.zalvinor.android.model.FlashcardList;
import com.zalvinor.android.util.Database;
import com.zalvinor.android.util.FlashcardManager;

public class DownloadActivity extends ZalvinorActivity {

	private Button button;
	private ProgressBar progressBar;
	private TextView cacheDescriptionText;
	private TextView progressText;
	private Task task;
	private LinearLayout defaultLayout;
	private LinearLayout doneLayout;
	/**
	 * Starts true so the first button press starts a download, and is volatile because the
	 * background loop reads it while the UI thread writes it.
	 */
	private volatile boolean stopped = true;
	private int total;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);

		// The mode extra chooses which toolbar_ view is shown, and only startup mode adds the
		// skip-caching button.
		String mode = getIntent().getExtras().getString("mode");
		findViewById("toolbar_" + mode).setVisibility(View.VISIBLE);

		if(mode.equals("startup")) {
			findViewById(R.id.button_skip_caching).setVisibility(View.VISIBLE);
			findViewById(R.id.space_skip_caching).setVisibility(View.VISIBLE);
		}

		progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		progressText = (TextView)findViewById(R.id.progress_text);
		cacheDescriptionText = (TextView)findViewById(R.id.cache_description_text);
		cacheDescriptionText.setText(getResourceAsString(R.raw.cache_description).replace("\n", " "));

		button = (Button)findViewById(R.id.button);

		defaultLayout = (LinearLayout)findViewById(R.id.layout_default);
		doneLayout = (LinearLayout)findViewById(R.id.layout_done);

		total = FlashcardList.getTotalFlashcardCount();
		int empty = FlashcardList.getEmptyFlashcardCount();
		// Example: with 50 cards and 10 empty, the screen shows 40 of 50; with none empty, the
		// done layout appears at once.
		if(empty > 0) {
			updateProgress(total - empty);
		}
		else {
			done();
		}
	}

	public void onButtonClick(View view) {
		if(stopped) {
			onStartClick();
		}
		else {
			onStopClick();
		}
	}

	public void onMenuClick(View view) {
		onStopClick();
		finish();
	}

	public void onDoneClick(View view) {
		FlashcardManager.getInstance(this).reset().getHandler().first();
	}

	public void onSkipCachingClick(View view) {
		// Stopping first makes the background loop end after its current card before the first
		// flashcard is opened.
		onStopClick();
		FlashcardManager.getInstance(this).reset().getHandler().first();
	}

	private void onStartClick() {
		stopped = false;
		button.setBackgroundResource(R.drawable.button_cache_stop);
		// A task that is still finishing its card after a stop goes on instead of a second one.
		if(task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
			task = new Task();
			task.execute();
		}
	}

	private void onStopClick() {
		stopped = true;
		button.setBackgroundResource(R.drawable.button_cache_start);
	}

	private void done() {
		defaultLayout.setVisibility(View.GONE);
		doneLayout.setVisibility(View.VISIBLE);

		findViewById(R.id.button_skip_caching).setVisibility(View.GONE);
		findViewById(R.id.space_skip_caching).setVisibility(View.GONE);
		findViewById(R.id.button_done).setVisibility(View.VISIBLE);
		findViewById(R.id.space_done).setVisibility(View.VISIBLE);
	}

	private void updateProgress(int done) {
		String message = getString(R.string.template_cached_done_of_total);
		message = message.replace("[done]", Integer.toString(done));
		message = message.replace("[total]", Integer.toString(total));
		progressBar.setMax(total);
		progressBar.setProgress(done);
		progressText.setText(message);
	}

	private class Task extends AsyncTask<Void, Integer, Void> {

		public Void doInBackground(Void... params) {
			SQLiteDatabase db = Database.getWriteable();
			Cursor cursor = db.query("flashcards", null, "question IS NULL OR answer IS NULL", null, null, null, "id ASC");
			// remaining starts at the number of incomplete rows. With total 50 and 10 such rows,
			// the first saved card reports 41.
			int remaining = cursor.getCount();
			String testId = getString(R.string.test_id);

			// Fetch missing sides one card at a time until done or stopped
			while(cursor.moveToNext() && !stopped) {
				String id = "" + cursor.getInt(cursor.getColumnIndex("server_id"));
				String data = null;
				ContentValues values = new ContentValues();
				try {
					if(cursor.isNull(cursor.getColumnIndex("question"))) {
						data = ZalvinorClient.getFlashcard(testId, id, "0");
						values.put("question", data);
					}
					if(cursor.isNull(cursor.getColumnIndex("answer"))) {
						data = ZalvinorClient.getFlashcard(testId, id, "1");
						values.put("answer", data);
					}
					// The row is written and counted only when every needed fetch succeeded. A
					// client exception logs, skips the card and leaves it incomplete.
					db.update("flashcards", values, "server_id = ?", new String[] { id });
					remaining--;
					publishProgress(total - remaining);
				}
				catch(ZalvinorClientException ex) {
					Log.e("zalvinor", String.valueOf(ex.getMessage()));
				}
			}
			cursor.close();
			return null;
		}

		public void onProgressUpdate(Integer... progress) {
			updateProgress(progress[0]);
		}

		public void onPostExecute(Void result) {
			// Whether the task was stopped or ran out of rows, the button returns to start, and
			// the done layout appears only when no card is left empty.
			onStopClick();
			if(FlashcardList.getEmptyFlashcardCount() == 0) {
				done();
			}
		}
	}
}

/*
 * Background wait loop whose subclasses act in onPostExecute. It sleeps in one-second steps and
 * finishes after 30 steps, on cancel, or once setStopRequested(true) is seen.
 */
package app.location;

import android.os.AsyncTask;

public class PollTask extends AsyncTask <Void, Void, Void> {
	/**
	 * volatile so a flag set from another thread is seen by the loop. It is checked after each
	 * sleep, so stopping can take up to about a second.
	 */
	private volatile boolean stopRequested = false;
	@Override
	protected Void doInBackground(Void... arg0) {
		boolean coordsEmpty = true;
		int counter = 0;

		while (coordsEmpty) {

			try {
				// An interrupt, such as one from cancel(true), only ends this sleep early; the
				// step still counts, and the cancel check below ends the loop.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			counter++;

			// give up after 30 seconds, on cancel or when asked to stop
			if ((counter == 30) || (this.isCancelled()) || stopRequested == true) {
				coordsEmpty = false;
			}
		}
		return null;
	}

	public void setStopRequested(boolean stopRequested) {
		this.stopRequested = stopRequested;
	}

}

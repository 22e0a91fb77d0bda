/*
 * Measures elapsed time in sections on the monotonic elapsedRealtime clock, with every method
 * holding the instance lock. start clears sectionTime, records beginTime and sets state 2. pause
 * and stop add the running span to sectionTime, zero beginTime and set state 1. reset zeroes all
 * fields, including appendTime, which no other method here changes.
 */
package media.recorder;

import android.os.SystemClock;

import com.coloros.commons.LogUtil;

public class SimpleTimer {
    public long appendTime;
    public long beginTime = 0;
    public int state = 1;
    public long sectionTime = 0;

    public synchronized void start() {
        this.sectionTime = 0;
        this.beginTime = SystemClock.elapsedRealtime();
        this.state = 2;
        LogUtil.logInfo("SimpleTimer", "start, mBegining : " + this.beginTime + ", appendTime is " + this.appendTime);
    }

    public synchronized void stop() {
        pause();
    }

    public synchronized void reset() {
        this.state = 1;
        this.sectionTime = 0;
        this.beginTime = 0;
        this.appendTime = 0;
    }

    public synchronized void pause() {
        // A beginTime of 0 marks no running section, so pausing twice adds nothing the second
        // time.
        if (this.beginTime != 0) {
            this.sectionTime += SystemClock.elapsedRealtime() - this.beginTime;
            LogUtil.logInfo("SimpleTimer", "pause, mBeginning is " + this.beginTime + ", mSection is " + this.sectionTime + ", appendTime is " + this.appendTime);
        }
        this.beginTime = 0;
        this.state = 1;
    }
}

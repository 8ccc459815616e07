package app.track3;

import static org.junit.Assert.*;

import app.util.TrackPoint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the recording rests on. */
@RunWith(RobolectricTestRunner.class)
public class TrackRulesTest {
    static TrackPoint at(int time, int lon, int lat) {
        TrackPoint p = new TrackPoint(lon, lat, (byte) 1);
        p.time = time;
        return p;
    }

    /** The recorder's filter keeps the first fix, holds fixes under 5 s apart and passes a walk on. */
    @Test
    public void pointFilterHoldsCloseFixes() {
        PointFilter f = new PointFilter();
        assertNotNull(f.add(at(0, 12000000, 3000000), 0));
        assertNull(f.add(at(10, 12000100, 3000000), 0)); // starts the pending run
        assertNull(f.add(at(12, 12000200, 3000000), 0)); // 2 s after it: held
        TrackPoint out = f.add(at(40, 12000600, 3000000), 0); // ~55 m in 30 s later: the run is flushed
        assertNotNull(out);
    }
}

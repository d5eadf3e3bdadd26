package com.google.android.exoplayer2.source.dash;

import a4.j_2;

import java.util.List;

import c4.c_2;

import r4.s_2;

import s4.i0_2;
import s4.p0_2;

import w2.v1_2;

import x2.n3_2;

public interface a_2 extends j_2 {

    /**
     * Factory taking the manifest, one period index and its adaptation set indices.
     */
    interface a_3 {
        a_2 a(i0_2 manifestLoaderErrorThrower, c_2 manifest, b4.b_2 baseUrlExclusionList, int periodIndex, int[] adaptationSetIndices, s_2 trackSelection, int trackType, long elapsedRealTimeOffsetMs, boolean enableEventMessageTrack, List<v1_2> closedCaptionFormats, e_2.c_2 playerTrackEmsgHandler, p0_2 transferListener, n3_2 player);
    }

    void b(s_2 trackSelection);

    /**
     * Swaps in a newer manifest for the given period.
     */
    void c(c_2 newManifest, int periodIndex);
}

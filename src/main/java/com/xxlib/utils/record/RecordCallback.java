/*
 * Single callback that a recorder's stop call fires once the output file is complete.
 */
package com.xxlib.utils.record;

/** Told when a recorder has written and closed its file; called on any thread. */
public interface RecordCallback {
    void onRecordFinished();
}

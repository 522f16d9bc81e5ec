package com.velralio.mobilesdk;

import android.app.Activity;
import android.content.Intent;

/**
 * A class that introduces the function of NFCReader and NFCWriter.
 */
public abstract class NFCActivity extends Activity {
  /**
   * Each is set by its constructor; a later reader or writer replaces the earlier one.
   */
  private NFCReader mReader;
  private NFCWriter mWriter;

  /**
   * Called by the NFCReader constructor, so the tags that arrive here reach the reader.
   */
  void setReader(NFCReader reader) {
    mReader = reader;
  }

  /**
   * Called by the NFCWriter constructor, so the tags that arrive here reach the writer.
   */
  void setWriter(NFCWriter writer) {
    mWriter = writer;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // NFCDetector's foreground dispatch sends each tag back to this activity as a single-top
    // intent, so every tag arrives here.
    if (mReader != null) {
      // The reader parses before the writer writes, and both get the same intent; with neither
      // set, only super sees it.
      mReader.parse(intent);
    }
    if (mWriter != null) {
      mWriter.writeToTag(intent);
    }
  }
}

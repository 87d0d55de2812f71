/*
 * Opens the photo viewer at the photo whose file path equals the tapped attachment's localPath.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.runtime.MutableState
import com.tordato.helpdesk.support.Attachment

internal class ViewerOpenAction(
  private val photos: List<ViewerPhoto>,
  private val viewerAt: MutableState<Int?>
) : Function1<Attachment, Unit> {
  override fun invoke(att: Attachment) {
    // indexOfFirst returns -1 when no path matches, and that -1 is stored as it is rather than
    // null.
    viewerAt.value = photos.indexOfFirst { it.file.path == att.localPath }
  }
}

/*
 * Passes the results of a stream metadata fetch for one item back to its owner. Received metadata
 * goes to owner.showTrackInfo along with the item. An HTTP or unparsable error leaves the returned
 * HTML in owner.lastBadHtml.
 */
package com.E.L.I.lab.dev3939.andapps059;

final class Audio151850StreamInfoListener implements MetadataFetchTask.ResultListener {
    final Audio151850 owner;
    final AudioItem item;
    
    Audio151850StreamInfoListener(Audio151850 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onStreamMetadataReceived(StreamMetadata md) {
        owner.showTrackInfo(item, md);
    }

    @Override
    public final void onError(String extractedHTML, int errorCode) {
        switch (errorCode) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_UNPARSABLE:
                owner.lastBadHtml = extractedHTML;
                break;
            // Any other error code leaves the previous lastBadHtml as it was.
            default:
                break;
        }
    }
}

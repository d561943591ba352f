/*
 * Relays the outcome of a metadata fetch for one item to an Audio151890. Metadata goes to
 * onTrackInfoLoaded together with the item. On an HTTP or unparsable error the HTML text is stored
 * in lastBadHtml, replacing any earlier one.
 */
package com.E.L.I.lab.dev3939.andapps059;

final class Audio151890StreamInfoListener implements MetadataFetchTask.ResultListener {
    final Audio151890 owner;
    final AudioItem item;
    
    Audio151890StreamInfoListener(Audio151890 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamMetadataReceived(StreamMetadata metadata) {
        owner.onTrackInfoLoaded(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only keep the text of a page that was fetched but not understood.
        if(errorCode == MetadataFetchTask.ERROR_HTTP || errorCode == MetadataFetchTask.ERROR_UNPARSABLE)
            owner.lastBadHtml = html;
    }
}

package com.E.L.I.lab.dev3939.andapps059;

final class Audio151850Closure16 implements MetadataFetchTask.ResultListener {
    final Audio151850 owner;
    final AudioItem item;
    
    Audio151850Closure16(Audio151850 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onStreamMetadataReceived(StreamMetadata md) {
        Audio151850.access$3300(owner, item, md);
    }

    @Override
    public final void onError(String extractedHTML, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = extractedHTML;
                break;
            default:
                break;
        }
    }
}

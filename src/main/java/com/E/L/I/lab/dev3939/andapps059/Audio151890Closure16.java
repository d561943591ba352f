package com.E.L.I.lab.dev3939.andapps059;

final class Audio151890Closure16 implements MetadataFetchTask.ResultListener {
    final Audio151890 owner;
    final AudioItem item;
    
    Audio151890Closure16(Audio151890 audio151890, AudioItem audioitem) {
        owner = audio151890;
        item = audioitem;
    }

    @Override
    public final void onStreamMetadataReceived(StreamMetadata streammetadata) {
        Audio151890.access$3300(owner, item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only keep the text for error codes -3 and -1.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}

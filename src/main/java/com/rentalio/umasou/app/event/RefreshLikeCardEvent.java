/*
 * Carries a media id and its new like state, both fixed at construction with no setters, and is
 * delivered as a CardsEvent.
 */
package com.rentalio.umasou.app.event;

/**
 * Posted after a media was liked or unliked, so the like lists on screen can update.
 */
public class RefreshLikeCardEvent implements CardsEvent {

    private String mediaId;
    private boolean liked;

    public RefreshLikeCardEvent(String mediaId, boolean liked) {
        this.mediaId = mediaId;
        this.liked = liked;
    }

    public String getMediaId() {
        return mediaId;
    }

    public boolean isLiked() {
        return liked;
    }
}

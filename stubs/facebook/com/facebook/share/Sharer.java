// Stand-in for the Facebook SDK's Sharer: only the type of a share's result, which a share callback receives.
package com.facebook.share;

public interface Sharer {

    final class Result {
    }
}

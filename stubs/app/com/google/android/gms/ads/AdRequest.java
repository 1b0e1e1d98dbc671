// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry here serves: it serves no ads, only a placeholder.
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class AdRequest {
    private final Set<String> _keywords;

    private AdRequest(Set<String> keywords) {
        _keywords = Collections.unmodifiableSet(keywords);
    }

    public Set<String> getKeywords() {
        return _keywords;
    }

    public static class Builder {
        private final Set<String> _keywords = new LinkedHashSet<>();

        public Builder addKeyword(String keyword) {
            _keywords.add(keyword);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(_keywords);
        }
    }
}

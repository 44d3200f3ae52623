// Stand-in for the ActionBar-PullToRefresh fork's Options and Options.Builder.
package uk.co.senab.actionbarpulltorefresh.library;

/** Settings for a {@link PullToRefreshAttacher}: the header transformer and header layout. */
public class Options {
    final HeaderTransformer headerTransformer;
    final int headerLayout;

    Options(HeaderTransformer headerTransformer, int headerLayout) {
        this.headerTransformer = headerTransformer != null ? headerTransformer : new DefaultHeaderTransformer();
        this.headerLayout = headerLayout;
    }

    public static class Builder {
        private HeaderTransformer headerTransformer;
        private int headerLayout;

        public Builder headerTransformer(HeaderTransformer transformer) {
            headerTransformer = transformer;
            return this;
        }

        /** Layout resource inflated into the header container; 0 for none. */
        public Builder headerLayout(int layoutId) {
            headerLayout = layoutId;
            return this;
        }

        public Options build() {
            return new Options(headerTransformer, headerLayout);
        }
    }
}

/*
 * An ApiResponse whose payload nests three levels: Result holds a TextImage, which holds the
 * Article list, and each Article is a text with its editor.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.net.ApiResponse;

import java.util.List;

/**
 * The start screen's texts: articles of which one is shown at random.
 */
public class StartTextData extends ApiResponse<StartTextData.Result> {

    /**
     * The payload type given to ApiResponse above; reach the articles through
     * getTextImage().getArticles().
     */
    public static class Result {
        private TextImage textImage;

        public TextImage getTextImage() {
            return textImage;
        }

        public static class TextImage {
            private List<Article> articles;

            public List<Article> getArticles() {
                return articles;
            }

            /**
             * One entry of that list; text and editor are returned as stored.
             */
            public static class Article {
                private String text;
                private String editor;

                public String getText() {
                    return text;
                }

                public String getEditor() {
                    return editor;
                }
            }
        }
    }
}

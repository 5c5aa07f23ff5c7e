/*
 * Lazily builds one shared Twitter configuration and one factory from it, each created on its
 * first request. Both getters are synchronized, so concurrent first calls build a single instance.
 * getTwitter hands out a new client from the shared factory on each call, either unauthorized or
 * bound to the given access token.
 */
package jp.co.welrofen.android.soicha;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class Defaults {
    private static Configuration twitterConfiguration = null;
    private static TwitterFactory twitterFactory = null;

    public static synchronized Configuration getTwitterConfiguration() {
        // Built on first call only, with just the consumer key and secret; no timeouts are set
        // here.
        if(twitterConfiguration == null) {
            ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
            // Key is input here !!!
            configurationBuilder.setOAuthConsumerKey("YOUR_CONSUMER_KEY");
            configurationBuilder.setOAuthConsumerSecret("YOUR_CONSUMER_SECRET");

            twitterConfiguration = configurationBuilder.build();
        }
        return twitterConfiguration;
    }

    public static synchronized TwitterFactory getTwitterFactory() {
        if (twitterFactory == null)
            twitterFactory = new TwitterFactory(getTwitterConfiguration());
        return twitterFactory;
    }

    public static Twitter getTwitter() {
        // Each call returns a new client without an access token.
        return getTwitterFactory().getInstance();
    }

    public static Twitter getTwitter(AccessToken accessToken) {
        return getTwitterFactory().getInstance(accessToken);
    }
    
}

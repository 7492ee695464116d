/*
 * Tests ConfigStore as a store of byte arrays keyed by two strings: a serialized protobuf message
 * written under a key reads back as the same message, and an entry that is missing or was
 * overwritten with an empty array reads as bytes that parse to the message's default instance.
 * ConfigStore.storage is static, so setUp clears it before each test, and storage is then made
 * again for this test's application.
 */
package app.storage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import proto.ReaderConfig;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {

    @Before
    public void setUp() {
        // the storage keeps the files dir of the app it was first made for
        ConfigStore.storage = null;
    }

    @Test
    public void writtenMessageReadsBackEqual() throws Exception {
        // A nested message with a repeated host rule, a nested include range and a repeated
        // exclude match, so the round trip covers more than scalar fields.
        ReaderConfig.RuleConfig config = ReaderConfig.RuleConfig.newBuilder()
                .setConfigversion(7)
                .addRules(ReaderConfig.HostRule.newBuilder().setHost("book.example")
                        .setRule(ReaderConfig.Rule.newBuilder()
                                .setIncludebetween(ReaderConfig.IncludeParam.newBuilder()
                                        .setStart("<div id=\"content\">").setEnd("</div>"))
                                .addExcludematchs(ReaderConfig.MatchParam.newBuilder()
                                        .setIsreg(true).setMatch("广告.*").setCount(2))))
                .build();

        assertTrue(ConfigStore.write("rule.config", "config", config.toByteArray()));

        assertTrue(ConfigStore.exists("rule.config", "config"));
        // Protobuf messages compare by value, so this equality means every field survived the
        // write and read.
        assertEquals(config, ReaderConfig.RuleConfig.parseFrom(ConfigStore.read("rule.config", "config")));
    }

    @Test
    public void missingOrEmptiedEntryReadsAsDefaultMessage() throws Exception {
        // Nothing has been written under this key yet.
        assertEquals(ReaderConfig.WebConfig.getDefaultInstance(),
                ReaderConfig.WebConfig.parseFrom(ConfigStore.read("web.config", "config")));

        ConfigStore.write("web.config", "config",
                ReaderConfig.WebConfig.newBuilder().setConfigversion(3).build().toByteArray());
        // Writing an empty array removes the entry: exists is false afterwards, and the earlier
        // configversion 3 is not read back.
        ConfigStore.write("web.config", "config", new byte[0]);

        assertFalse(ConfigStore.exists("web.config", "config"));
        assertEquals(ReaderConfig.WebConfig.getDefaultInstance(),
                ReaderConfig.WebConfig.parseFrom(ConfigStore.read("web.config", "config")));
    }
}

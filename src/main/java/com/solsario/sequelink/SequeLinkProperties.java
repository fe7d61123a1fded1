/*
 * Loads the driver's properties file on the first getInstance and answers every later lookup from
 * that one Properties object.
 */
package com.solsario.sequelink;

import com.solsario.sequelink.ssp.Message;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The driver's properties, read once from SequeLinkProperties.properties beside this class.
 */
public class SequeLinkProperties {
    private static SequeLinkProperties instance;
    private final Properties properties = new Properties();

    private SequeLinkProperties(InputStream in) throws IOException {
        properties.load(in);
    }

    /**
     * Synchronized, so concurrent first calls load the file only once. A missing resource and a
     * read failure both raise message 7398; the read failure adds the IOException text.
     */
    public static synchronized SequeLinkProperties getInstance() throws SQLException {
        if (instance == null) {
            try (InputStream in = SequeLinkProperties.class.getResourceAsStream("SequeLinkProperties.properties")) {
                if (in == null) {
                    throw Message.Gen.getSqlException(7398);
                }
                instance = new SequeLinkProperties(in);
            } catch (IOException e) {
                throw Message.Gen.addMessageToSQLException(Message.Gen.getSqlException(7398), e.toString());
            }
        }
        return instance;
    }

    public String getProperty(String name) {
        // Returns null for a name the file does not define.
        return properties.getProperty(name);
    }
}

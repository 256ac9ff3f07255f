package com.oracle.iot.opc.demo.client.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Utility class for general functions that don't fit anywhere else
 */
public class Utils {
    
	/**
	 * @param url the url to encode
	 * @return the url in UTF-8 encoded format
	 */
	public static String encodeURL(String url){
    	// Form encoding, so a space becomes '+' rather than "%20". Every Java platform supports
    	// UTF-8, so the fallback below is not expected to run.
    	try {
			return URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	//return unencoded if something bad happens
    	return url;
    }
    
	/**
	 * @param timestamp in ISO8601 form
	 * @return equivalent value in epoch milli-second time
	 */
    public static long getTimestamp(String timestamp){
        // TODO how does this handle timestamps in different time zones?
        
        DateTimeFormatter formatter = ISODateTimeFormat.dateTimeNoMillis();
        // Needs an explicit offset and no fractional seconds; malformed input throws
        // IllegalArgumentException. Example: "2017-03-01T10:00:00Z" parses to 1488362400000.
        DateTime jodaTime = formatter.parseDateTime(timestamp);
                
        return jodaTime.getMillis();
    }
    
    
    public static Date getDateFromISO8601DateString(String dateString) throws ParseException {
        try {
            // Accepts xsd:dateTime text. A rejected value is rethrown as ParseException with error
            // offset 0, which is not the real position of the error.
            return DatatypeConverter.parseDateTime(dateString).getTime();
        } catch (IllegalArgumentException iae) {
            throw new ParseException(iae.getMessage(), 0);
        }
    }
    
    /**
     * Modification to attribute so that it is IoT CS compliant
     */
    public static String toCompatibleAttributeName(String templateAttributeName) {
    	// Keeps only letters, digits, '-', '_' and '~' (the '-' after 0-9 is literal). "Temp (C)"
    	// becomes "TempC"; a name with none of these becomes "".
    	return templateAttributeName.replaceAll("[^a-zA-Z0-9-_~]", "");
    }

    public static Map<String,Object> toSoMap(Object o) {
    	ObjectMapper mapper = new ObjectMapper();
    	Map<String,Object> map = new HashMap<String,Object>();
    	// Nested objects become nested maps and lists. The value must serialize as a JSON object,
    	// or Jackson throws IllegalArgumentException.
    	map = mapper.convertValue(o, new TypeReference<Map<String, Object>>() {});
    	return map;
    }

}

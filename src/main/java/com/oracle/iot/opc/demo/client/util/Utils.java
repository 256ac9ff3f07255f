package com.oracle.iot.opc.demo.client.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.iot.opc.demo.client.models.MachineDefinition;
import com.oracle.iot.opc.demo.client.models.MachineTypeDefinition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class Utils {

    /**
     * This is form encoding, so "a b/c" gives "a+b%2Fc". If UTF-8 were unsupported, the input
     * would be returned unencoded.
     */
    public static String encodeURL(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Accepts ISO 8601 without fractional seconds, e.g. "...T10:15:30Z". A timestamp that has
     * milliseconds fails to parse.
     */
    public static long getTimestamp(String timestamp) {
        DateTimeFormatter formatter = ISODateTimeFormat.dateTimeNoMillis();
        DateTime jodaTime = formatter.parseDateTime(timestamp);
        return jodaTime.getMillis();
    }

    public static Date getDateFromISO8601DateString(String s) throws ParseException {
        try {
            return DatatypeConverter.parseDateTime(s).getTime();
        } catch (IllegalArgumentException iae) {
            // The error offset is always 0, not the position where parsing failed.
            throw new java.text.ParseException(iae.getMessage(), 0);
        }
    }

    /* Makes sure the attribute name is acceptable by iotcs (only alphanumeric, hyphen, underscore, tilde)
      */
    public static String toCompatibleAttributeName(String templateAttributeName) {
        // "Motor Speed (rpm)" gives "MotorSpeedrpm". The hyphen after "0-9" is literal. Input made
        // only of other characters becomes "".
        return  templateAttributeName.replaceAll("[^a-zA-Z0-9-_~]", "");
    }

    public static Map<String, Object> toSoMap(Object object) {
        ObjectMapper objectMapper = new ObjectMapper();
        // Jackson maps each serialized property to an entry.
        return objectMapper.convertValue(object, new TypeReference<Map<String, Object>>() {
        });
    }

    public static String getMachineNameFromFilename(String filename) {
        // Drops the last four characters, assuming an extension like ".csv": "press.csv" gives
        // "press". Names shorter than four characters throw StringIndexOutOfBoundsException.
        return filename.substring(0, filename.length() - 4);
    }

    public static void checkfieldName(String fieldName) {
        // reject field names containing any character that is not a letter or digit
        if (fieldName.matches("^[\\p{L}\\p{Digit}]*([^\\p{L}\\p{Digit}]).*$")) {
            throw new RuntimeException("Illegal field name: " + fieldName);
        }
    }

    /*
      Expects the top line to hold column headings after the first field;
      each following line starts with a machine name.
     */
    public static List<MachineDefinition> parseCsvFile(File csvFile) {
        List<MachineDefinition> res = new ArrayList<>(); // return list of results

        // It never throws. Errors are printed, and the machines parsed before the failure are
        // returned.
        try (FileReader fileReader = new FileReader(csvFile);
             BufferedReader br = new BufferedReader(fileReader)) {
            CSVParser parser = new CSVParser(br, CSVFormat.RFC4180);
            List<String> fields = new ArrayList<>();
            MachineTypeDefinition machineType = new MachineTypeDefinition(getMachineNameFromFilename(csvFile.getName()));
            int line = 0;
            for (CSVRecord csvRecord : parser) {
                System.out.println("new_parseCsvFile(): csvRecord = " + csvRecord);
                // The first record is a header only if it has more than one field. line advances
                // on every record, so no later record is ever read as a header.
                if (line++ == 0 && csvRecord.size() > 1) {
                    // column headings
                    for (int i = 1; i < csvRecord.size(); i++) {
                        // we may get nulls if there are one or more blank column headings
                        String colHeading = csvRecord.get(i);
                        if (colHeading != null) {
                            // remove whitespace
                            colHeading = colHeading.trim().replaceAll("\\s","");
                            if (colHeading.length() != 0) {
                                machineType.withField(colHeading);
                                fields.add(colHeading);
                                continue;
                            }
                        }
                        // a blank heading keeps its column's place, so that later values stay
                        // under their own headings
                        fields.add(null);
                    }
                } else {
                    // Rows with a single field are skipped.
                    if (csvRecord.size() > 1) {
                        // first field should contain machine name
                        String machineName = csvRecord.get(0);
                        // we may get nulls if there are one or more blank rows
                        if (machineName != null) {
                            machineName = machineName.trim();
                            MachineDefinition machineDef = new MachineDefinition(machineName, machineType);
                            for (int i = 1; i <= fields.size(); i++) {
                                // Trailing columns missing from a short row, and columns under a
                                // blank heading, are left unset.
                                if (i < csvRecord.size() && fields.get(i - 1) != null) {
                                    machineDef.setFieldId(fields.get(i - 1), csvRecord.get(i).trim());
                                }
                            }
                            res.add(machineDef);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("parseCsvFile(): " + e);
            e.printStackTrace();
        }

        return res;
    }


}

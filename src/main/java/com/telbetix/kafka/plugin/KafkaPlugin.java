/*
 * Bridges the host connector framework to Kafka: init turns configuration entries into client
 * properties, and each invoke call either consumes from or produces to topics, then packs the
 * outcome into a one-row response table. A READ call can first check that a response file path is
 * writable. It then subscribes a fresh consumer, waits for partition assignment, polls once more
 * if needed and turns record values into a JSON array. A WRITE call sends one message with a fresh
 * producer and waits for the send to complete. The Properties object built by init is shared by
 * every later call, and setResponse reads the outMsg field set earlier in the same invoke, so init
 * must run before invoke.
 */
package com.telbetix.kafka.plugin;

import Telbetix.smeui.wscspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorConf;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorInput;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorResponse;
import Telbetix.smeui.wscspi.interaction.SPIWsCConnectorAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connector adapter whose Kafka clients live for one invoke call only: the consumer or producer is
 * opened and closed inside it, so nothing stays connected between calls.
 */
public class KafkaPlugin extends SPIWsCConnectorAdapter {

    /**
     * Configuration entry names looked up by init and filled in by main.
     */
    public static final String SERVERS = "SERVERS";
    public static final String GROUP_ID = "GROUP_ID";
    public static final String PROTOCOL = "PROTOCOL";
    public static final String TRUSTSTORE_PATH = "TRUSTSTORE_PATH";
    public static final String TRUSTSTORE_PWD = "TRUSTSTORE_PWD";
    public static final String KEYSTORE_PATH = "KEYSTORE_PATH";
    public static final String KEYSTORE_PWD = "KEYSTORE_PWD";
    public static final String KEY_PWD = "KEY_PWD";
    public static final String TOPICS = "TOPICS";

    /**
     * Column names of the single row that setResponse builds.
     */
    public static final String RESPONSECODE = "ResponseCode";
    public static final String STATUS = "Status";
    public static final String RESPONSERAWTEXT = "ResponseRawText";
    public static final String ERRORSTACKTRACE = "ErrorStackTrace";

    public static final String EMPTY = "EMPTY";

    /**
     * Response codes; setResponse maps only a code equal to RETCODEOK, ignoring case, to the *OK
     * status.
     */
    public static final String RETCODEOK = "200";
    public static final String RETCODEERROR = "500";

    // optional path of the file the response text is written to
    protected String outMsg;

    /**
     * Client settings filled by init and extended by invoke with serializer and deserializer
     * classes. Entries accumulate on this one object across calls, so a READ after a WRITE still
     * carries the serializer pair.
     */
    Properties properties = new Properties();

    /**
     * Copies configuration entries into Kafka client property names. SERVERS, GROUP_ID and
     * PROTOCOL must be present, because Properties, being a Hashtable, throws NullPointerException
     * on a null value. The same holds for a store password whose path is given. Always returns
     * true, and no broker is contacted until invoke.
     */
    @Override
    public boolean init(SezInterface aSez, SPIWsCConnectorConf aConfiguration) {

        final String servers = aConfiguration.getData(SERVERS);
        final String groupId = aConfiguration.getData(GROUP_ID);
        final String protocol = aConfiguration.getData(PROTOCOL);
        String truststorePath = aConfiguration.getData(TRUSTSTORE_PATH);
        String truststorePwd = aConfiguration.getData(TRUSTSTORE_PWD);
        String keystorePath = aConfiguration.getData(KEYSTORE_PATH);
        String keystorePwd = aConfiguration.getData(KEYSTORE_PWD);
        String keyPwd = aConfiguration.getData(KEY_PWD);

        properties.put("bootstrap.servers", servers);
        properties.put("group.id", groupId);
        properties.put("security.protocol", protocol);

        // SSL store settings are added only when their path is non-empty, so a PLAINTEXT setup can
        // leave them out.
        if(truststorePath != null && !truststorePath.isEmpty()){
            properties.put("ssl.truststore.location", truststorePath);
            properties.put("ssl.truststore.password", truststorePwd);
        }
        if(keystorePath != null && !keystorePath.isEmpty()){
            properties.put("ssl.keystore.location", keystorePath);
            properties.put("ssl.keystore.password", keystorePwd);
        }
        if(keyPwd != null && !keyPwd.isEmpty()){
            properties.put("ssl.key.password", keyPwd);
        }

        return true;
    }

    /**
     * Dispatches on the exact, case-sensitive method name READ or WRITE; any other name yields a
     * 500 response. Each branch builds its own response object and returns through setResponse.
     */
    @Override
    public SPIWsCConnectorResponse invoke(String aMetodo, SPIWsCConnectorInput aDataTable) {
        File outFileMsg = null;
        // Cleared on each call so that a file path from an earlier READ is not written again by a
        // later WRITE or unknown-method call.
        outMsg = null;
        if (aMetodo.equals("READ")) 
        {
            TelbetixResponse sr = new TelbetixResponse();
            outMsg = aDataTable.getData("ResponseFilePath");
            // With no ResponseFilePath entry the file checks are skipped and no file is written; a
            // blank path instead ends the call with a 500.
            if (outMsg != null) {
 
                if (outMsg == null ||  outMsg.trim().length() <= 0) {

                    sr.setCode(RETCODEERROR);
                    sr.setText("Output file is required");
                    return setResponse(null, sr);

                } else  {
            
                    try {
                        outFileMsg = new File(outMsg);
                        File pathOutMsg = outFileMsg.getAbsoluteFile().getParentFile();
 
                        // Creates missing parent directories; the error is returned only when they
                        // are absent and cannot be made.
                        if ( !pathOutMsg.exists() && (!pathOutMsg.mkdirs() )) { 
 
                            sr.setCode(RETCODEERROR);
                            sr.setText("Path output file not exists");
                            return setResponse(null, sr);
                    
                        } else {
         
                            // Catches a parent path that exists but is not a directory.
                            if ( !pathOutMsg.isDirectory() ) {
        
                                sr.setCode(RETCODEERROR);
                                sr.setText("Path output file not exists");
                                return setResponse(null, sr);
 
                            } else { 
 
                               // Probes writability by creating and at once deleting the target
                               // file, so an unwritable path fails here, before any consumer is
                               // created. An existing file at that path is emptied and removed by
                               // this probe.
                               FileOutputStream vOut = new FileOutputStream( outFileMsg );
                               vOut.close();
 
                               if ( outFileMsg.exists() ) {
 
                                  outFileMsg.delete();
 
                               }
                            }
                        }
 
                        
                    
                    } catch( Exception e ) {
                        sr.setCode(RETCODEERROR);
                        // The exception object itself is handed to setText here, whereas the other
                        // branches pass strings.
                        sr.setText(e);
 
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        sr.setStackTrace(sw.toString());
 
                        return setResponse(null, sr);
 
                    } 
                }  
            }     

            // consume message from kafka
            KafkaConsumer<String, String> consumer = null;
            // Deserializers are set on the shared Properties on each READ and must be present
            // before the consumer is constructed.
            properties.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
            properties.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
            try{
                // Topic is split on commas without trimming, so "a,b" subscribes to a and b, while
                // "a, b" subscribes to a and " b". A missing Topic entry raises
                // NullPointerException, which the catch below reports as a 500.
                ArrayList<String> topicsArray = new ArrayList<String>(Arrays.asList(aDataTable.getData("Topic").split(",")));
                consumer = new KafkaConsumer<String, String>(properties);
                consumer.subscribe(topicsArray);
                Duration timeout = Duration.ofMillis(5000);
                // joining the group can take longer than the timeout, which counts from the assignment on
                long joinDeadline = System.currentTimeMillis() + 60000;
                ConsumerRecords<String, String> records = ConsumerRecords.empty();
                // Polls in 100 ms steps until a record arrives, partitions are assigned, or 60
                // seconds pass. Example: if assignment appears during the third poll, the loop
                // stops after about 300 ms. With no records yet, the poll below then waits up to a
                // further 5 seconds.
                while (records.isEmpty() && consumer.assignment().isEmpty() && System.currentTimeMillis() < joinDeadline) {
                    records = consumer.poll(Duration.ofMillis(100));
                }
                // At most one extended poll is made, so a READ returns records from a single poll
                // only.
                if (records.isEmpty()) {
                    records = consumer.poll(timeout);
                }
                JSONArray jsonRecords = new JSONArray();
                JSONObject jsonResponse = new JSONObject();
                // An empty result is still a 200. The records key then holds a timestamped text
                // string instead of an array, so callers must check its type.
                if(records.isEmpty() == true){
                    String text =  Calendar.getInstance().getTime().toString() + " - " + "Poll timeout reached, no records found!"; 
                    jsonResponse.put("records", text);
                    sr.setCode(RETCODEOK);
                    sr.setText(jsonResponse.toString());

                    System.out.println(jsonResponse.toString());  

                    return setResponse(null, sr);
                }
                else{
                    
                    for (ConsumerRecord<String, String> record : records) {
                        JSONObject jsonRecord = new JSONObject();
                        System.out.println(record.value());
                        // Values that parse as a JSON object are nested as objects; anything else,
                        // including JSON arrays and plain text, is kept as a string. Example:
                        // {"a":1} gives {"value":{"a":1}}, while hello gives {"value":"hello"}. A
                        // null value makes org.json drop the key, leaving {}.
                        if(record.value() != null && isJSONValid(record.value())){
                            JSONObject value = new JSONObject(record.value());
                            jsonRecord.put("value",value);
                        }
                        else{
                            jsonRecord.put("value", record.value());
                        }
                        // Only the value is kept, in the batch's iteration order; no key, topic,
                        // partition or offset is copied.
                        jsonRecords.put(jsonRecord);
                    }

                    jsonResponse.put("records", jsonRecords);

                    sr.setCode(RETCODEOK);
                    sr.setText(jsonResponse.toString());

                    System.out.println("JSONRESPONSE: " + jsonResponse.toString());  
                }  
            } catch (Exception e) {
                // Errors go to the stack trace column as {"response": message}. If the exception
                // has no message, org.json omits the key, giving {}.
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.put("response", e.getMessage()); 
                sr.setCode(RETCODEERROR);
                sr.setStackTrace(jsonResponse.toString());
                e.printStackTrace();
            } finally{
                // Runs on every path, including the early empty-result return, so the consumer is
                // always closed when it was created.
                if (consumer != null) {
                    consumer.close();
                }
            }
            return setResponse(null, sr);
        }

        else if(aMetodo.equals("WRITE")){
            TelbetixResponse sr = new TelbetixResponse();
            KafkaProducer<String, String> producer = null;
            // Serializers are added to the same shared Properties that already holds the consumer
            // settings.
            properties.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
            properties.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
            try {
                producer = new KafkaProducer<>(properties);
                String message = aDataTable.getData("Message"); 
                String topic = aDataTable.getData("Topic");
                // get() blocks until the send completes or fails. A failure surfaces as an
                // exception handled below, so a 200 means the send completed. A null topic is
                // rejected by ProducerRecord with IllegalArgumentException.
                producer.send(new ProducerRecord<String, String>(topic, message)).get();
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.put("response", "Message Sent!"); 
                sr.setCode(RETCODEOK);
                sr.setText(jsonResponse.toString());
                System.out.println(jsonResponse.toString());  
            } catch (Exception e) {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.put("response", e.getMessage()); 
                sr.setCode(RETCODEERROR);
                sr.setStackTrace(jsonResponse.toString());
                e.printStackTrace();
            } finally {
                // Closing flushes and releases the producer created for this call.
                if (producer != null) {
                    producer.close();
                }
            }
            return setResponse(null, sr);
        }

        else{
            // For an unknown method the error text goes in the stack trace column, and no response
            // text is set.
            JSONObject jsonResponse = new JSONObject();
            jsonResponse.put("response", "Error! Method not found!"); 
            TelbetixResponse sr = new TelbetixResponse();  
            sr.setCode(RETCODEERROR);
            sr.setStackTrace(jsonResponse.toString());
            return setResponse(null, sr);
        }
    } 

    /**
     * No cleanup is needed because invoke closes its clients before returning.
     */
    @Override
    public boolean unplug() {
        return true;
    }

    /**
     * Always reports healthy without contacting a broker.
     */
    @Override
    public boolean ping() {
        return true;
    }

    /**
     * Builds a one-row table holding the code, an *OK or *ERROR status, the text and the stack
     * trace. When outMsg holds a non-blank path, it then overwrites that file with the response
     * text in the platform default charset. A failed file write is only printed, and the table is
     * still returned.
     */
    private SPIWsCConnectorResponse setResponse(SPIWsCConnectorInput tabInput, TelbetixResponse sr) {
        SPIWsCConnectorResponse resp = new SPIWsCConnectorResponse();

        HashMap<String, String> tab1Out = new HashMap<String, String>();
        ArrayList<HashMap<String, String>> vGrid = new ArrayList<HashMap<String, String>>();

        tab1Out.put(RESPONSECODE, sr.getCode());
        System.out.println(RESPONSECODE+ ": " + sr.getCode());
        tab1Out.put(STATUS, (RETCODEOK.equalsIgnoreCase(sr.getCode())) ? "*OK" : "*ERROR");
        //Response Text
        tab1Out.put(RESPONSERAWTEXT, sr.getText());
        tab1Out.put(ERRORSTACKTRACE, sr.getStackTrace());
        System.out.println(ERRORSTACKTRACE +": "  + sr.getStackTrace());
        vGrid.add(tab1Out); 
        resp.setDataTable(vGrid);

        if(outMsg != null && outMsg.trim().length() > 0)
			{
				try {
					FileOutputStream fos = new FileOutputStream(new File( outMsg ));
					try 
					{
						fos.write(sr.getText().getBytes());
					} 
					finally 
					{
						fos.close();
					}
				} 
				catch(Exception e){
					e.printStackTrace();
				}
			}
        return resp;
    }
    
    /**
     * Returns true only when the string parses as a JSON object; arrays, numbers and quoted
     * strings return false.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }

    /**
     * Manual round trip against a broker: writes the sample message to TestTopic, then reads it
     * back with the same instance. The server list can be overridden with the SERVERS system
     * property.
     */
    public static void main(String[] args) {
        SPIWsCConnectorConf conf = new SPIWsCConnectorConf();
        conf.addData(SERVERS, System.getProperty(SERVERS, "172.16.3.177:9092"));
        conf.addData(GROUP_ID, "Test");
        conf.addData(PROTOCOL, "PLAINTEXT");
        conf.addData(TOPICS, "TestTopic");

        SPIWsCConnectorInput dataTable = new SPIWsCConnectorInput();
        dataTable.addData("Message", "{\"records\":[{\"value\":{\"timestamp\":\"2021-03-28T21:00:00Z\",\"messageId\":\"ACME_SAP-Milan_001_TK35_0000001_20210328210000.csv\",\"sender\":\"ACME-Depot\",\"senderCountry\":\"IT\",\"senderLocation\":\"Montelupo\",\"intendedReceiver\":\"SAP-Milan\",\"schema\":\"schema-name\",\"schemaVersion\":\"V1R1.0\",\"brandCode\":\"GG\",\"brand\":\"ExampleBrand\",\"content\":[{\"truckInformation\":{\"truckPlate\":\"T.P. 234475645\",\"truckDeparture\":\"20210328190000\"},\"handlingUnit\":[{\"docNumber\":\"20091018903\",\"prepOrder\":\"OD123456\",\"totalPackages\":2,\"deliveryDate\":\"20210329\",\"carrierID\":\"IT\",\"brandCode\":\"01\",\"channel\":\"001\",\"isCites\":false,\"isHazMat\":false,\"loadInformation\":{\"loadID\":\"0012021028LOAD1\",\"serviceLevel\":\"G1\"},\"packageInformation\":{\"isJelwerly\":false,\"recordID\":3,\"packageID\":1,\"packageType\":\"281\",\"parcelNumber\":\"281001000081724001\",\"weightTotal\":4100,\"weightNet\":3100,\"packageLength\":60,\"packageHeight\":140,\"packageWidth\":20,\"packageVolume\":168000},\"clientInformation\":{\"customerDesc\":\"Signora Tartanpion\",\"customerCode\":\"0909971\",\"addressLine1\":\"address\",\"ZipCode\":\"1081\",\"City\":\"Nicosia\",\"countryCode\":\"CYP\"}},{\"docNumber\":\"20091018903\",\"prepOrder\":\"OD123456\",\"totalPackages\":2,\"deliveryDate\":\"20210329\",\"carrierID\":\"IT\",\"brandCode\":\"01\",\"channel\":\"001\",\"isCites\":false,\"isHazMat\":false,\"loadInformation\":{\"loadID\":\"0012021028LOAD1\",\"serviceLevel\":\"G1\"},\"packageInformation\":{\"isJelwerly\":false,\"recordID\":3,\"packageID\":2,\"packageType\":\"281\",\"parcelNumber\":\"281001000081724002\",\"weightTotal\":4100,\"weightNet\":3100,\"packageLength\":60,\"packageHeight\":140,\"packageWidth\":20,\"packageVolume\":168000},\"clientInformation\":{\"customerDesc\":\"Signora Tartanpion\",\"customerCode\":\"0909971\",\"addressLine1\":\"address\",\"ZipCode\":\"1081\",\"City\":\"Nicosia\",\"countryCode\":\"CYP\"}},{\"docNumber\":\"20091018904\",\"prepOrder\":\"OD654321\",\"totalPackages\":1,\"deliveryDate\":\"20210329\",\"carrierID\":\"IT\",\"brandCode\":\"01\",\"channel\":\"001\",\"isCites\":false,\"isHazMat\":false,\"loadInformation\":{\"loadID\":\"0012021028LOAD1\",\"serviceLevel\":\"G1\"},\"packageInformation\":{\"isJelwerly\":false,\"recordID\":3,\"packageID\":1,\"packageType\":\"281\",\"parcelNumber\":\"281001000081724003\",\"weightTotal\":4100,\"weightNet\":3100,\"packageLength\":60,\"packageHeight\":140,\"packageWidth\":20,\"packageVolume\":168000},\"clientInformation\":{\"customerDesc\":\"Signore Tartanpion\",\"customerCode\":\"0909972\",\"addressLine1\":\"address\",\"ZipCode\":\"1081\",\"City\":\"Nicosia\",\"countryCode\":\"CYP\"}},{\"docNumber\":\"20091018905\",\"prepOrder\":\"OD234567\",\"totalPackages\":1,\"deliveryDate\":\"20210329\",\"carrierID\":\"IT\",\"brandCode\":\"01\",\"channel\":\"001\",\"isCites\":false,\"isHazMat\":false,\"loadInformation\":{\"loadID\":\"0012021028LOAD2\",\"serviceLevel\":\"G1\"},\"packageInformation\":{\"isJelwerly\":false,\"recordID\":3,\"packageID\":1,\"packageType\":\"281\",\"parcelNumber\":\"281001000081724004\",\"weightTotal\":4100,\"weightNet\":3100,\"packageLength\":60,\"packageHeight\":140,\"packageWidth\":20,\"packageVolume\":168000},\"clientInformation\":{\"customerDesc\":\"Signorina Tartanpion\",\"customerCode\":\"0909973\",\"addressLine1\":\"address\",\"ZipCode\":\"1081\",\"City\":\"Nicosia\",\"countryCode\":\"CYP\"}},{\"docNumber\":\"20091018906\",\"prepOrder\":\"OD234568\",\"totalPackages\":1,\"deliveryDate\":\"20210329\",\"carrierID\":\"IT\",\"brandCode\":\"01\",\"channel\":\"001\",\"isCites\":false,\"isHazMat\":false,\"loadInformation\":{\"loadID\":\"0012021028LOAD2\",\"serviceLevel\":\"G1\"},\"packageInformation\":{\"isJelwerly\":false,\"recordID\":3,\"packageID\":1,\"packageType\":\"281\",\"parcelNumber\":\"281001000081724005\",\"weightTotal\":4100,\"weightNet\":3100,\"packageLength\":60,\"packageHeight\":140,\"packageWidth\":20,\"packageVolume\":168000},\"clientInformation\":{\"customerDesc\":\"Signorina Tartanpion\",\"customerCode\":\"0909973\",\"addressLine1\":\"address\",\"ZipCode\":\"1081\",\"City\":\"Nicosia\",\"countryCode\":\"CYP\"}}]}]}}]}");
        dataTable.addData("Topic", "TestTopic");

        KafkaPlugin kp = new KafkaPlugin();
        // A null SezInterface is accepted because init never uses it.
        kp.init(null, conf);
        kp.invoke("WRITE", dataTable);
        // The input has no ResponseFilePath entry, so the READ result is only printed and no file
        // is written.
        kp.invoke("READ", dataTable);
    }

}

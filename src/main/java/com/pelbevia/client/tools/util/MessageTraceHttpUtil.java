/*
 * Sends a form-style body by HTTP POST and wraps the reply in an AdminResult. On status 200 each
 * response line is parsed as its own JSON object; any other status or any exception inside the
 * request becomes a failed result rather than being thrown. The main method only sends one sample
 * query and prints the result.
 */
package com.pelbevia.client.tools.util;

import com.pelbevia.client.tools.admin.common.AdminResult;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MessageTraceHttpUtil {

    private static final String USER_AGENT = "Mozilla/5.0";

    /**
     * Only URL creation and opening the connection can throw IOException out of this method, since
     * they run before the try block.
     */
    public static AdminResult sendPost(String postUrl, String postParams) throws IOException {
        URL url = new URL(postUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setDoOutput(true);

        try (DataOutputStream os = new DataOutputStream(connection.getOutputStream())) {
            os.writeBytes(postParams);
            os.flush();
            // Reading the status code completes the request, so it must come after the body has
            // been written and flushed.
            int responseCode = connection.getResponseCode();
            AdminResult result;
            if (responseCode == 200) { // success
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String inputLine;
                    List<JSONObject> response = new ArrayList<>();
                    // The body is treated as newline-delimited JSON. Three reply lines give a list
                    // of three objects, and an empty body gives an empty list.
                    while ((inputLine = in.readLine()) != null) {
                        response.add(JSON.parseObject(inputLine));
                    }
                    result = AdminResult.build(true,responseCode, "", response);
                }
            } else {
                result = AdminResult.build(false,responseCode,"Request failed with status code: " + responseCode,new ArrayList<>());
            }
            return result;
        }catch (Exception e){
            return AdminResult.build(false,-1,e.getMessage(),new ArrayList<>());
        } finally {
            // Runs on every path, including the early returns above, so the connection is always
            // released.
            connection.disconnect();
        }
    }

    public static void main(String[] args) {
        try {
            String postUrl = "http://logs.example:9428/select/logsql/query";
            String postParams = "query=msgid:0A0A5C8B1D1C6*&limit=3";

            AdminResult response = sendPost(postUrl, postParams);

            System.out.println("POST Response: " + response);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Sends HTTP GET, POST, PUT and DELETE requests and turns the response bodies into Response
 * objects through a BaseParser. Each URL is built in one of two modes chosen by useOAuth: OAuth
 * signing with either the app key and secret or the bundle credentials, carrying the user or
 * global-user token that SigningMethod selects, or a plain SecretKey query parameter. POST and PUT
 * bodies are read fully into memory right after execution, while GET and DELETE hand back the live
 * response stream, gunzipped when the server says so. parse then checks the Response for success,
 * turns failures into ResponseException and closes the stream in every case. Credentials and flags
 * live in instance fields set through setters and are read on each request, so they must be set
 * before the calls that depend on them.
 */
package me.welretor.api;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.api.impl.base.Response;
import me.welretor.api.impl.json.parsers.BaseParser;
import me.welretor.api.model.GlobalUser;
import me.welretor.api.services.ResponseException;
import me.welretor.http.UploadProgressListener;
import me.welretor.util.CrashReportUtils;
import me.welretor.util.LogUtils;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.http.HttpRequest;
import oauth.signpost.signature.AuthorizationHeaderSigningStrategy;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.DefaultHttpClient;

public class RequestExecutor {
	private static final String TAG = LogUtils.getTag(RequestExecutor.class);

	private static final boolean DEBUG = false;
	
	/**
	 * Chunk size, in chars, used by the string entity while writing a body; each chunk triggers
	 * one progress callback.
	 */
	private static int POST_BUFFER_SIZE = 8192;
	
	/**
	 * Consumer key in app-key OAuth mode, and the applicationid query value when signing with
	 * bundle credentials.
	 */
	private String appKey;
	
	/**
	 * Consumer secret in app-key OAuth mode, and the value of the SecretKey query parameter when
	 * OAuth is off.
	 */
	private String secretKey;
	
	/**
	 * Chooses between OAuth signing and the SecretKey query parameter in every request builder
	 * below.
	 */
	private boolean useOAuth;
	/**
	 * Token and token secret given to the consumer for SigningMethod.USER_PASSWORD_TOKEN; the
	 * token is set only when userId is non-null.
	 */
	private String userId, passwordToken;

	/**
	 * Consumer key and secret used instead of appKey and secretKey when isSignWithBundleKey is
	 * true; that mode also adds isbundlecredentials=1 to the URL.
	 */
	private String bundleId, bundleKey;
	private boolean isSignWithBundleKey;
	/**
	 * When true, the OAuth branches add authbypasstoken=true whatever the signing method;
	 * signWithOAuth adds it regardless of this flag.
	 */
	private boolean isSSO;
	
	public RequestExecutor(String appKey, String secretKey)
	{
		this.appKey = appKey;
		this.secretKey = secretKey;
	}
	
	public void setUseOAuth(boolean useOAuth) {
		this.useOAuth = useOAuth;
	}
	
	public boolean isUseOAuth() {
		return useOAuth;
	}
	
	public boolean isSignWithBundleKey() {
		return isSignWithBundleKey;
	}
	
	public void setSignWithBundle(boolean isSignWithBundleKey) {
		this.isSignWithBundleKey = isSignWithBundleKey;
	}
	
	/**
	 * Stored values are read at signing time, so calling this between requests changes the token
	 * used by the next signed request.
	 */
	public void setCredentials(String id,String pToken) {
		this.userId=id;
		this.passwordToken=pToken;
	}
	
	
	public void setBundleCredentials(String id,String pToken) {
		this.bundleId=id;
		this.bundleKey=pToken;
	}
	
	/**
	 * Parses the whole stream with the given parser and returns the Response only when it reports
	 * success; every other outcome ends in ResponseException.
	 */
	protected Response parse(BaseParser parser, InputStream is) throws ResponseException
	{
		try
		{
			Response r=null;
			// Defaults used when parsing itself fails: a parser that throws, or that returns null
			// so isSuccess throws NullPointerException, ends in ResponseException with code 500
			// and this message.
			int error_code=500;
			String message="Something went wrong. Please Try again";
			try {
				r=parser.parse(is);
								
				// An unsuccessful Response becomes a ResponseException carrying the server's
				// message and code; the first catch rethrows it unchanged so the defaults do not
				// replace it.
				if(!r.isSuccess())
				{
					error_code=r.getErrorCode();
					message=r.getMessage();
					throw new ResponseException(r.getMessage(),r.getErrorCode());
				}				
				
			} catch(ResponseException e) {
				throw e;
			} catch(Exception e) {
				Log.e(TAG, "Error parsing JSON", e);
				CrashReportUtils.reportException(e);
				throw new ResponseException(message,error_code);
			}
			return r;
		}
		finally 
		{
			// Closing here means each parse call consumes its stream on success and on failure
			// alike; a close error is only logged.
			try
			{
				is.close();				
			} catch(IOException e)
			{
				Log.e(TAG, "Error closing input stream ", e);
			}
			
		}
	}
	
	
	
	/**
	 * The overloads fill in defaults (content type text/xml, no upload listener,
	 * USER_PASSWORD_TOKEN signing) and end in the six-argument doPost or doPut.
	 */
	public Response doPost(BaseParser parser, String strUrl, String data) throws ResponseException
	{
		return doPost(parser, strUrl, data, "text/xml");
	}
	public Response doPost(BaseParser parser, String strUrl, String data, String contentType) throws ResponseException
	{
		return doPost(parser, strUrl, data, contentType, null, SigningMethod.USER_PASSWORD_TOKEN);
	}
	public Response doPut(BaseParser parser, String strUrl, String data, String contentType) throws ResponseException
	{
		return doPut(parser, strUrl, data, contentType, null, SigningMethod.USER_PASSWORD_TOKEN);
	}
	public Response doPost(BaseParser parser, String strUrl, String data, String contentType, UploadProgressListener uploadListener) throws ResponseException
	{
		return doPost(parser, strUrl, data, contentType, uploadListener, SigningMethod.USER_PASSWORD_TOKEN);
	}
	
	public Response doPost(BaseParser parser, String strUrl, String data, String contentType, SigningMethod signingMethod) throws ResponseException {
		return doPost(parser,strUrl,data,contentType,null, signingMethod);
	}
	
	public Response doPost(BaseParser parser, String strUrl, String data, UploadProgressListener uploadListener) throws ResponseException {
		return doPost(parser, strUrl, data, "text/xml", uploadListener);
	}
	
	/**
	 * postStream already returns the body buffered in memory; reading it again into a string and
	 * wrapping it in a new stream gives parse an equivalent copy.
	 */
	public Response doPost(BaseParser parser, String strUrl, byte[] data, String contentType, UploadProgressListener uploadListener,SigningMethod signingMethod) throws ResponseException {
		InputStream is = postStream(strUrl, data, contentType,uploadListener, signingMethod, false);
		Log.e("RequestExecutor", strUrl);
		String json = read(is);	
		// getBytes uses the platform default charset, the same one read's InputStreamReader used
		// to decode the body.
		InputStream is2 = new ByteArrayInputStream(json.getBytes());
		
		Response r = parse(parser, is2);
		return r;		
	}
	
	public Response doPost(BaseParser parser, String strUrl, String data, String contentType, UploadProgressListener uploadListener,SigningMethod signingMethod) throws ResponseException {
		InputStream is = postStream(strUrl, data, contentType,uploadListener, signingMethod, false);
		Log.e("RequestExecutor", strUrl);
		String json = read(is);	
		InputStream is2 = new ByteArrayInputStream(json.getBytes());
		Log.e("RequestExecutor", json);
		Response r = parse(parser, is2);
		return r;		
	}
	
	/**
	 * Same path as the string doPost except isPut=true, so the request is built as an HttpPut.
	 */
	public Response doPut(BaseParser parser, String strUrl, String data, String contentType, UploadProgressListener uploadListener,SigningMethod signingMethod) throws ResponseException {
		InputStream is = postStream(strUrl, data, contentType,uploadListener, signingMethod, true);
		Log.e("RequestExecutor", strUrl);
		String json = read(is);	
		InputStream is2 = new ByteArrayInputStream(json.getBytes());
		Log.e("RequestExecutor", json);
		Response r = parse(parser, is2);
		return r;		
	}

	/**
	 * Concatenates the lines without their line breaks, so a body of "a\nb" comes back as "ab";
	 * decoding uses the platform default charset. Any failure becomes a ResponseException without
	 * an error code.
	 */
	public String read(InputStream is) throws ResponseException
	{
		StringBuilder builder = new StringBuilder();
		try
		{
			BufferedReader reader;
			reader = new BufferedReader(new InputStreamReader(is));
			String line; 
			while ((line = reader.readLine())!= null)
			{
				builder.append(line);
			}
			reader.close();
		}
		catch(Exception e)
		{
			CrashReportUtils.reportException(e);
			e.printStackTrace();
			throw new ResponseException("Error in read " + e.getMessage());
		}
		
		return builder.substring(0);
	}

	/**
	 * Unlike the two-argument doDelete, this passes the live, possibly gzip-wrapped stream
	 * straight to parse, which closes it.
	 */
	public Response doGet(BaseParser parser, String strUrl,SigningMethod signingMethod) throws ResponseException
	{
		InputStream is = getStream(strUrl, signingMethod);
		Response r = parse(parser, is);
		return r;		
	}


	/**
	 * Returns the open response stream without parsing; the caller owns it and must close it.
	 */
	public InputStream doGet(String strUrl) throws ResponseException
	{
		InputStream is = getStream(strUrl, SigningMethod.USER_PASSWORD_TOKEN);
		return is;		
	}
	
	/**
	 * Buffers the body into a string first so it can be logged before parsing.
	 */
	public Response doDelete(BaseParser parser, String strUrl) throws ResponseException
	{
		InputStream is = deleteStream(strUrl, SigningMethod.USER_PASSWORD_TOKEN);
		String json = read(is);	
		InputStream is2 = new ByteArrayInputStream(json.getBytes());
		Log.e("RequestExecutor", json);
		Response r = parse(parser, is2);
		return r;		
	}


	
	public Response doDelete(BaseParser parser, String strUrl,SigningMethod signingMethod) throws ResponseException
	{
		InputStream is = deleteStream(strUrl, signingMethod);
		Response r = parse(parser, is);
		return r;		
	}

	

	/**
	 * Convenience overloads that default to no upload listener and, in the first, to
	 * USER_PASSWORD_TOKEN signing.
	 */
	protected InputStream postStream(String strUrl, String data, String contentType, boolean isPut) throws ResponseException
	{
		return postStream(strUrl,data,contentType,(UploadProgressListener)null,SigningMethod.USER_PASSWORD_TOKEN, isPut);
	}


	protected InputStream postStream(String strUrl, String data, String contentType, SigningMethod signingMethod, boolean isPut) throws ResponseException
	{
		return postStream(strUrl,data,contentType,(UploadProgressListener)null,signingMethod, isPut);
	}


	/**
	 * Builds the request, attaches the body and executes it. I/O failures map to error code 1000;
	 * anything else, including OAuth signing exceptions, is sent to crash reporting and becomes a
	 * ResponseException without a code that names the URL.
	 */
	protected InputStream postStream(String strUrl, String data, String contentType, UploadProgressListener uploadListener, SigningMethod signingMethod, boolean isPut) throws ResponseException
	{
		try
		{
			HttpEntityEnclosingRequestBase request = createPostRequest(strUrl, signingMethod, contentType, isPut);
			HttpEntity entity = createPostEntity(data, uploadListener);

			request.setEntity(entity);

			InputStream is = postRequest(request);

			return is;

		}
		catch(IOException ioe) {
			throw new ResponseException("Error connecting to server (" + ioe.getMessage() + ")!",1000);
		}
		catch(Exception e)
		{
			CrashReportUtils.reportException(e);
			throw new ResponseException("Error in POST: " + e.getMessage() + " (url=" + strUrl + ")");
		}

	}
	
	protected InputStream postStream(String strUrl, byte[] data, String contentType, UploadProgressListener uploadListener, SigningMethod signingMethod, boolean isPut) throws ResponseException
	{
		try
		{
		    HttpEntityEnclosingRequestBase request = createPostRequest(strUrl, signingMethod, contentType, isPut);
			HttpEntity entity = createPostEntity(data, uploadListener);

			request.setEntity(entity);

			InputStream is = postRequest(request);

			return is;

		}
		catch(IOException ioe)
		{
			throw new ResponseException("Error connecting to server (" + ioe.getMessage() + ")!",1000);
		}
		catch(Exception e)
		{
			CrashReportUtils.reportException(e);
			throw new ResponseException("Error in POST: " + e.getMessage() + " (url=" + strUrl + ")");
		}

	}

	/**
	 * Uses a new DefaultHttpClient for each call and reads the full body before returning, so the
	 * caller gets an in-memory stream. No Accept-Encoding is sent here and the body is not
	 * gunzipped.
	 */
	private InputStream postRequest(HttpEntityEnclosingRequestBase request)
			throws ClientProtocolException,
			IOException, ResponseException {
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = httpClient.execute(request);
		
		InputStream is = response.getEntity().getContent();

		String json = read(is);	
		InputStream is2 = new ByteArrayInputStream(json.getBytes());
		
		Log.e("RequestExecutor", json);
		return is2;
	}
	
    /**
     * Builds a POST or PUT whose URL carries either the OAuth signature and parameters or the
     * SecretKey, and sets the Content-Type header; the body is attached by the caller.
     */
    private HttpEntityEnclosingRequestBase createPostRequest(String strUrl, final SigningMethod signingMethod, String contentType, boolean isPut)
            throws OAuthMessageSignerException,
            OAuthExpectationFailedException, OAuthCommunicationException {
           HttpEntityEnclosingRequestBase request = null;

           if(useOAuth)
           {
                final StringBuilder signatureBuilder = new StringBuilder();


                // The parameter is appended with '&', so the URL is expected to carry a query
                // already.
                if(isSSO()||signingMethod==SigningMethod.USER_PASSWORD_TOKEN)

                {
                	strUrl += "&authbypasstoken=true";
                }



                OAuthConsumer consumer;
                // Bundle credentials replace the app key pair as consumer key and secret, and the
                // URL records that choice so it is covered by the signature.
                if(isSignWithBundleKey())
                {
                     consumer = new CommonsHttpOAuthConsumer(bundleId, bundleKey);
					strUrl+= "&isbundlecredentials=1";
					if(appKey!=null)
					{
						strUrl += "&applicationid=" + appKey;
					}
                }
                else
                     consumer = new CommonsHttpOAuthConsumer(appKey, secretKey);




           // Must run before sign so the token and secret are on the consumer when the signature
           // is computed.
           signRequest(consumer,signingMethod);



                // Capture the signature so it can be sent as a query parameter
                consumer.setSigningStrategy(new AuthorizationHeaderSigningStrategy()
                {
                    // Called by the consumer during sign: appends the URL-encoded signature to
                    // signatureBuilder, then lets the parent write the Authorization header onto
                    // the request being signed.
                    @Override
                    public String writeSignature(String signature, HttpRequest request, HttpParameters requestParameters) {
                           try
                           {
                               signatureBuilder.append("oauth_signature=").append(URLEncoder.encode(signature, "UTF-8"));
                           }
                           catch (UnsupportedEncodingException e)
                           {
                        	   CrashReportUtils.reportException(e);
                               throw new RuntimeException(e);
                           }
                           return super.writeSignature(signature, request, requestParameters);
                        }
                  });
				// signedRequest exists only to produce the signature and parameters; the request
				// returned is a fresh one built from the query string, so it carries no
				// Authorization header.
				HttpEntityEnclosingRequestBase signedRequest;
				if(isPut)
				{
					signedRequest = new HttpPut(strUrl);
				}
				else
				{
					signedRequest = new HttpPost(strUrl);
				}
                consumer.sign(signedRequest);

                StringBuilder paramBuilder = new StringBuilder(strUrl.split("\\?")[0]);

                if(!paramBuilder.toString().contains("?"))
                     paramBuilder.append("?");
                else
                     paramBuilder.append("&");

                paramBuilder.append(signatureBuilder);

                HttpParameters params = consumer.getRequestParameters();

                for (String key : params.keySet())
                {
                     paramBuilder.append("&");
                     paramBuilder.append(params.getAsQueryString(key));
                }
				if(isPut)
				{
					request = new HttpPut(paramBuilder.toString());
				}
				else
				{
					request = new HttpPost(paramBuilder.toString());
				}

           }
           else
           {
                String split[] = strUrl.split("\\?");

                strUrl = split[0];

                String target;
                if(split.length == 1)
                {
                    target = strUrl + "?SecretKey=" + secretKey;
                }
                else
                {
                    target = strUrl + "?SecretKey=" + secretKey + "&" + split[1];
                }
                if(isPut)
                {
                    request = new HttpPut(target);
                }
                else
                {
                    request = new HttpPost(target);
                }


           }

           // Set on both branches; the entities from createPostEntity carry no content type of
           // their own, so this header supplies it.
           request.addHeader("Content-Type", contentType);
           return request;
    }

	/**
	 * Streams the string as UTF-8 when the client writes the request body, reporting progress per
	 * chunk to the optional listener.
	 */
	protected HttpEntity createPostEntity(final String data, final UploadProgressListener uploadListener)
	{
		EntityTemplate entity =
			new EntityTemplate(new ContentProducer()
		{
			public void writeTo(final OutputStream outstream) throws IOException {
					Writer writer = new OutputStreamWriter(outstream, "UTF-8");

					char[] charData = data.toCharArray();

					int bytesWritten = 0;
					int size = charData.length;

					while(bytesWritten < size)
					{
						// Chunks are counted in chars, not encoded bytes: 20000 chars are written
						// as 8192, 8192 and 3616, and the listener receives each of those counts.
						int bytesToWrite = Math.min(POST_BUFFER_SIZE, charData.length - bytesWritten);
						writer.write(charData, bytesWritten, bytesToWrite);
						bytesWritten += bytesToWrite;
						if(uploadListener != null) {
							uploadListener.onUploadTransferUpdate(bytesToWrite);
						}
					}

					// The OutputStreamWriter buffers encoded bytes, so without this flush the tail
					// of the body could stay unwritten; the stream itself is left open.
					writer.flush();
			}
		});

		return entity;
	}

	/**
	 * Wraps the array directly; its Content-Type comes from the header set in createPostRequest.
	 */
	protected HttpEntity createPostEntity(final byte[] data, final UploadProgressListener uploadListener)
	{

		ByteArrayEntity entity =
			new ByteArrayEntity(data);

		return entity;
	}

	/**
	 * Puts the access token and secret on the consumer according to the signing method; any other
	 * enum value leaves the consumer without a token, so only the consumer key and secret sign the
	 * request.
	 */
	protected void signRequest(OAuthConsumer consumer, SigningMethod signingMethod) {
		switch(signingMethod) {
		  case USER_PASSWORD_TOKEN:
			    if( userId !=null ) {
			    	consumer.setTokenWithSecret( userId, passwordToken);
			    }
		  	   break;
		  case GLOBAL_USER_PASSWORD_TOKEN:
			     // The global user is looked up from application state on each call; with none
			     // stored, no token is set.
			     GlobalUser gu = StateManager.getGlobalUser(WelreTorApplication.getInstance());

			     if(gu!=null)
                   consumer.setTokenWithSecret(gu.getId(), gu.getPasswordToken());
			     
			     break;

		}
	}
	
	/**
	 * Builds and executes a GET, signed or carrying SecretKey like createPostRequest, and returns
	 * the open response stream, which the caller must close. Connection failures map to error code
	 * 1000.
	 */
	protected InputStream getStream(String strUrl,SigningMethod signingMethod) throws ResponseException
	{
		try
		{
			HttpGet request;
			if(useOAuth)
			{
				if(isSSO()||signingMethod==SigningMethod.USER_PASSWORD_TOKEN)

				{
					strUrl += "&authbypasstoken=true";
				}
				
				OAuthConsumer consumer;
				if(isSignWithBundleKey())
				{
					 consumer = new CommonsHttpOAuthConsumer(bundleId, bundleKey);
					 strUrl+="&isbundlecredentials=1";
					 if(appKey!=null)
						{
							strUrl += "&applicationid=" + appKey;
						}
				}
				else
				     consumer = new CommonsHttpOAuthConsumer(appKey, secretKey);
				

				signRequest(consumer, signingMethod);
				
				// Signing a String makes the consumer return the URL with the OAuth parameters and
				// signature added to its query, so the GET needs no Authorization header.
				strUrl = consumer.sign(strUrl);
								
				request = new HttpGet(strUrl);		
			}
			else
			{
				String split[] = strUrl.split("\\?");

				strUrl = split[0];

				if(split.length == 1)
				{
					request = new HttpGet(strUrl + "?SecretKey=" + secretKey);						
				}
				else
				{
					request = new HttpGet(strUrl + "?SecretKey=" + secretKey + "&" + split[1]);												
				}
			}

			// Asks for a compressed body; the stream is unwrapped below only when the server
			// actually answers with gzip.
			request.addHeader("Accept-Encoding", "gzip");
			
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(request);
			
			InputStream is;
			
			// Checked case-insensitively; a missing header or any other encoding returns the raw
			// entity stream.
			Header ceheader = response.getEntity().getContentEncoding();
		    if (ceheader != null && ceheader.getValue().equalsIgnoreCase("gzip")) {
		        is = new GZIPInputStream(response.getEntity().getContent());
		    } else {
		    	is = response.getEntity().getContent();
		    }

			
			
			return is;
		}
		catch(ConnectTimeoutException e) {
			e.printStackTrace();
			throw new ResponseException("Error connecting to server (" + e.getMessage() + ")!",1000);
		}catch(UnknownHostException e)
		{
			throw new ResponseException("No connection " + e.getMessage(),1000);
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
			throw new ResponseException("Error connecting to server (" + ioe.getMessage() + ")!",1000);
		}
		catch(Exception e)
		{
			CrashReportUtils.reportException(e);
			e.printStackTrace();
			throw new ResponseException("Error in GET: " + e.getMessage() + " (url=" + strUrl + ")");
		}

	}


	/**
	 * Builds a DELETE the way createPostRequest builds a POST: the signature is captured through
	 * the header strategy and moved into a rebuilt query string, or SecretKey is put first without
	 * OAuth. The open, possibly gunzipped stream is returned for the caller to close.
	 */
	protected InputStream deleteStream(String strUrl,SigningMethod signingMethod) throws ResponseException
	{
		try
		{
			HttpDelete request;
			if(useOAuth)
			{
                final StringBuilder signatureBuilder = new StringBuilder();
			
				
				if(isSSO()||signingMethod==SigningMethod.USER_PASSWORD_TOKEN)

				{
					strUrl += "&authbypasstoken=true";
				}
				OAuthConsumer consumer;
				if(isSignWithBundleKey())
				{
					 consumer = new CommonsHttpOAuthConsumer(bundleId, bundleKey);
					 strUrl += "&isbundlecredentials=1";
					 if(appKey!=null)
						{
							strUrl += "&applicationid=" + appKey;
						}
				}
				else
				     consumer = new CommonsHttpOAuthConsumer(appKey, secretKey);
			
				signRequest(consumer, signingMethod);

                // Capture the signature so it can be sent as a query parameter
                consumer.setSigningStrategy(new AuthorizationHeaderSigningStrategy()
                {
                    @Override
                    public String writeSignature(String signature, HttpRequest request, HttpParameters requestParameters) {
                           try
                           {
                               signatureBuilder.append("oauth_signature=").append(URLEncoder.encode(signature, "UTF-8"));
                           }
                           catch (UnsupportedEncodingException e)
                           {
                        	   CrashReportUtils.reportException(e);
                               throw new RuntimeException(e);
                           }
                           return super.writeSignature(signature, request, requestParameters);
                        }
                  });

				// Only this request is signed; the request actually sent is built from the
				// captured signature and parameters.
				HttpDelete signedRequest = new HttpDelete(strUrl);
                consumer.sign(signedRequest);
				
	            StringBuilder paramBuilder = new StringBuilder(strUrl.split("\\?")[0]);
	
	            if(!paramBuilder.toString().contains("?"))
	                 paramBuilder.append("?");
	            else
	                 paramBuilder.append("&");
	
	            paramBuilder.append(signatureBuilder);
	
	            HttpParameters params = consumer.getRequestParameters();
	
	            for (String key : params.keySet())
	            {
	                 paramBuilder.append("&");
	                 paramBuilder.append(params.getAsQueryString(key));
	            }
	
	
	            request = new HttpDelete(paramBuilder.toString());                     
			}
			else
			{
				String split[] = strUrl.split("\\?");

				strUrl = split[0];

				if(split.length == 1)
				{
					request = new HttpDelete(strUrl + "?SecretKey=" + secretKey);						
				}
				else
				{
					request = new HttpDelete(strUrl + "?SecretKey=" + secretKey + "&" + split[1]);												
				}
			}
			request.addHeader("Accept-Encoding", "gzip");
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(request);
			InputStream is;
			
			Header ceheader = response.getEntity().getContentEncoding();
		    if (ceheader != null && ceheader.getValue().equalsIgnoreCase("gzip")) {
		        is = new GZIPInputStream(response.getEntity().getContent());
		    } else {
		    	is = response.getEntity().getContent();
		    }

			
			return is;
		}
		catch(ConnectTimeoutException e) 
		{
			e.printStackTrace();
			throw new ResponseException("Error connecting to server (" + e.getMessage() + ")!",1000);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw new ResponseException("Error connecting to server (" + e.getMessage() + ")!",1000);
		}
		catch(Exception e)
		{
			CrashReportUtils.reportException(e);
			e.printStackTrace();
			throw new ResponseException("Error in GET: " + e.getMessage() + " (url=" + strUrl + ")");
		}

	}
	
	public String signWithOAuth(String strUrl,SigningMethod signingMethod) {
		try
		{
			if(strUrl.contains("?")) {
				strUrl += "&";
			} else {
				strUrl += "?";
			}
			strUrl += "authbypasstoken=true";
			
			
			OAuthConsumer consumer;
			if(isSignWithBundleKey())
			{
				 consumer = new CommonsHttpOAuthConsumer(bundleId, bundleKey);
				 strUrl+="&isbundlecredentials=1";
				 if(appKey!=null)
					{
						strUrl += "&applicationid=" + appKey;
					}
			}
			else
			     consumer = new CommonsHttpOAuthConsumer(appKey, secretKey);
			signRequest(consumer,signingMethod);
			
			// If signing throws, the exception is reported and the URL is returned with the added
			// parameters but without the OAuth ones.
			strUrl = consumer.sign(strUrl);
		}
		catch (OAuthMessageSignerException e)
		{
			CrashReportUtils.reportException(e);
			e.printStackTrace();
		}
		catch (OAuthExpectationFailedException e)
		{
			CrashReportUtils.reportException(e);
			e.printStackTrace();
		}
		catch (OAuthCommunicationException e)
		{
			CrashReportUtils.reportException(e);
			e.printStackTrace();
		}			
		return strUrl;
	}

	/**
	 * Defaults to the global user's token.
	 */
	public String signWithOAuth(String strUrl) {
		return signWithOAuth(strUrl, SigningMethod.GLOBAL_USER_PASSWORD_TOKEN);
	}
	
   
	public boolean isSSO() {
		return isSSO;
	}

	public void setSSO(boolean isSSO) {
		this.isSSO = isSSO;
	}

}

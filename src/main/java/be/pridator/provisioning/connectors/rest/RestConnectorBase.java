/*
 * Builds the RestTemplate that a REST connector sends its requests with. restTemplate puts both
 * timeouts on one request factory and then adds interceptors, which run in the order they are
 * added: the version header, the authentication the configured type asks for, and optional
 * logging. For OAUTH, a second template on the same factory fetches tokens through accessToken,
 * which caches one token in two fields that every request of this instance shares, guarded by
 * synchronized.
 */
package be.pridator.provisioning.connectors.rest;

import be.pridator.provisioning.connectors.Connector;
import be.pridator.provisioning.connectors.RestConnector;
import be.personify.iam.model.provisioning.TargetSystemAttribute;
import be.personify.util.AuthenticationType;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.client.support.BasicAuthenticationInterceptor;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Builds the RestTemplate of a REST connector: timeouts, the version header and the
 * authentication that the configuration's authenticationType asks for.
 */
public abstract class RestConnectorBase extends Connector {

	private static final Logger logger = LogManager.getLogger(RestConnectorBase.class);

	/**
	 * Cached token and the epoch milliseconds from which it is fetched again; both start empty, so
	 * the first OAUTH request always fetches.
	 */
	private String accessToken = null;
	private long accessTokenExpires = 0;

	public RestConnectorBase(Map<String, String> config, List<TargetSystemAttribute> targetSystemAttributes) throws Exception {
		super(config, targetSystemAttributes);
	}

	protected RestTemplate restTemplate(boolean logging, String version, int connectTimeout, int requestTimeout) {
		SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
		factory.setConnectTimeout(connectTimeout);
		factory.setReadTimeout(requestTimeout);
		RestTemplate template = new RestTemplate(factory);
		template.getInterceptors().add((request, body, execution) -> {
			request.getHeaders().set("version", version);
			return execution.execute(request, body);
		});
		// valueOf throws NullPointerException when the key is missing and IllegalArgumentException
		// for an unknown name, so every configuration must name a type; any type other than BASIC
		// or OAUTH adds no authentication.
		AuthenticationType authenticationType = AuthenticationType.valueOf(config.get(RestConnector.CONFIG_KEY_AUTHENTICATION_TYPE));
		if (authenticationType == AuthenticationType.BASIC) {
			template.getInterceptors().add(new BasicAuthenticationInterceptor(config.get(RestConnector.CONFIG_KEY_USERNAME), config.get(RestConnector.CONFIG_KEY_PASSWORD)));
		} else if (authenticationType == AuthenticationType.OAUTH) {
			// This template has no interceptors, so the token request carries neither the bearer
			// nor the version header and cannot call back into itself; sharing the factory gives
			// it the same timeouts.
			RestTemplate tokenTemplate = new RestTemplate(factory);
			template.getInterceptors().add((request, body, execution) -> {
				// The token is read on every request, so the first request after expiry refreshes
				// it; a failed token fetch throws here, before the logging interceptor ever sees
				// the request.
				request.getHeaders().setBearerAuth(accessToken(tokenTemplate));
				return execution.execute(request, body);
			});
		}
		if (logging) {
			template.getInterceptors().add((request, body, execution) -> {
				logger.info("request {} {} {}", request.getMethod(), request.getURI(), new String(body));
				var response = execution.execute(request, body);
				logger.info("response {} for {} {}", response.getStatusCode(), request.getMethod(), request.getURI());
				return response;
			});
		}
		return template;
	}

	/**
	 * Takes a token from tokenUrl by the client-credentials grant, and keeps it until it expires.
	 */
	private synchronized String accessToken(RestTemplate tokenTemplate) {
		if (accessToken == null || System.currentTimeMillis() >= accessTokenExpires) {
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
			headers.setBasicAuth(config.get(RestConnector.CONFIG_KEY_CLIENTID), config.get(RestConnector.CONFIG_KEY_SECRET));
			MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
			form.add("grant_type", "client_credentials");
			Map<?, ?> token = tokenTemplate.postForObject(config.get(RestConnector.CONFIG_KEY_OAUTH_TOKENURL), new HttpEntity<Object>(form, headers), Map.class);
			accessToken = (String) token.get("access_token");
			Object expiresIn = token.get("expires_in");
			// expires_in is in seconds: 3600 puts the expiry 3,600,000 ms ahead, and without it
			// the token is kept for the life of this instance.
			accessTokenExpires = expiresIn == null ? Long.MAX_VALUE : System.currentTimeMillis() + ((Number) expiresIn).longValue() * 1000;
		}
		return accessToken;
	}

}

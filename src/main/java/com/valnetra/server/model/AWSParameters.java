package com.valnetra.server.model;

import lombok.Getter;
import lombok.Setter;

/**
 * AWS access of a source database; the caller stores both credentials encrypted.
 */
@Getter
@Setter
public class AWSParameters {
    private String credentialsAccessKeyId;
    private String credentialsSecretAccessKey;
}

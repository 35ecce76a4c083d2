/*
 * Stand-in for the engine's LiveView engine configuration generator: the StreamBase generator run
 * on the Active configuration of kind com.tibco.ep.ldm.configuration.ldmengine, whose
 * systemProperties carry liveview.port and liveview.ssl.port. The rest of the LiveView engine
 * schema is left out.
 */
package com.tibco.ep.ldm.configuration.ldmengine;

import com.kabira.platform.switchconfig.Config;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.streambase.configuration.sbengine.SBDConfigGenerator;

import java.io.IOException;

public class LDMConfigGenerator extends SBDConfigGenerator
{
    public LDMConfigGenerator(ConfigOptions options)
    {
        super(options);
    }

    @Override
    public GenerateResult generate() throws ValidationException, IOException
    {
        return generate(LDMConfigGenerator.class.getPackage().getName(), Config.class);
    }
}

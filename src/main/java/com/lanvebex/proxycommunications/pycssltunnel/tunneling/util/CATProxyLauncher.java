package com.lanvebex.proxycommunications.pycssltunnel.tunneling.util;

public class CATProxyLauncher
{
	/**
	 * Launches a new CATProxy's thread given a {@link Runnable Runnable}'s class name.
	 *
	 * @param	args    are the arguments passed into the launcher.
	 */
	public static void main ( String[] args )
	{
		if (args.length != 1)
		{
			System.out.println("Usage: java -DCATProxyPropertiesFilePath=<file-path> " +
							   "-DCATProxyPropertiesFileName=<file-name> " +
							   "com.lanvebex.proxycommunications.pycssltunnel" +
							   ".tunneling.util.CATProxyLauncher <class-name>");
			System.exit(1);
		}
		
		try
		{
			Runnable runnable = (Runnable) Class.forName(args[0]).newInstance();
			new Thread(runnable, "catproxy").start();
		}
		catch (Exception e)
		{
			System.out.println("Unable to start process for class " + args[0]);
			e.printStackTrace(System.out);
			System.exit(1);
		}
	}
}

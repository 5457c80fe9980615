/*
 * Command-line entry point that passes the first argument to GenerateReport.executeMain as the
 * configuration directory, or exits with status 1 when no argument is given.
 */
package com.selmero.generator;

import java.io.IOException;

public class ReportGenerator
{
    static String g_sUsage = "Please provide root direcotry.\n";
  
    public static void main(String[] args) throws IOException
    {
        if( args.length < 1 )
        {
            System.out.println("Invalid program arguments.\n" + g_sUsage);       
            System.exit( 1 );
        } else {
            System.out.println("Start of generating report...");
            GenerateReport generateReport = new GenerateReport();
            // No separator is added before "config.properties", so the argument must end with one:
            // "conf/" reads conf/config.properties.
            String configFileLocation = args[0];
            System.out.println("configFileLocation : " + configFileLocation);
            generateReport.executeMain(configFileLocation);
            System.out.println("End of generating report...");
        }        
    }
}

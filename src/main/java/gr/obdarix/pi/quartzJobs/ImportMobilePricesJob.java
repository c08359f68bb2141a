/*
 * Runs as a Quartz job that asks a newly built ProductInformer's mobile plans importer to update
 * product plans, logging any failure and rethrowing it wrapped in a JobExecutionException so
 * Quartz records the run as failed. Being a StatefulJob, Quartz does not run two executions of it
 * at once.
 */
package gr.obdarix.pi.quartzJobs;

import gr.obdarix.pi.AuthenticationException;
import gr.obdarix.pi.ProductInformer;
import gr.obdarix.pi.StoreException;
import gr.obdarix.pi.UserNameExpirationException;

import org.apache.log4j.Logger;
import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.quartz.UnableToInterruptJobException;

/**
 * Job that updates the mobile product plans.
 */
public class ImportMobilePricesJob implements StatefulJob, InterruptableJob {
    private static final Logger logger = Logger.getLogger(ImportMobilePricesJob.class);

    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.debug("Doing the job!");
        try {
            // A new informer is built on every run, so nothing carries over between runs.
            ProductInformer pi = new ProductInformer();
            pi.getMobilePlansImporter().updateProductPlans();
        } catch (StoreException e) {
            logger.error(e);
            throw new JobExecutionException(e);
        } catch (AuthenticationException e) {
            logger.error(e);
            throw new JobExecutionException(e);
        } catch (UserNameExpirationException e) {
            logger.error(e);
            throw new JobExecutionException(e);
        } catch (Exception e) {
            logger.error(e);
            throw new JobExecutionException(e);
        }
    }

    /**
     * Interrupt requests are ignored, so a running import continues to completion.
     */
    public void interrupt() throws UnableToInterruptJobException {
        // do nothing
    }
}

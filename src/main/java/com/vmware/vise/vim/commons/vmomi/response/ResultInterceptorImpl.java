/*
 * Logs the completion of each VMOMI invocation to the opId logger and hands the return value or
 * exception back unchanged. All three callbacks go through logInvocationCompletion. It works out
 * the elapsed time from start and end nanos stored in the invocation context, then logs only on
 * failure, on a slow call or when debug is on. The message holds the method signature, target,
 * opId, duration and host and port. An optional shared service-details reference is read again
 * each time a message is built.
 */
package com.vmware.vise.vim.commons.vmomi.response;

import com.vmware.vim.binding.vmodl.fault.RequestCanceled;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.OpIdUtil;
import com.vmware.vise.util.logging.LogUtil;
import com.vmware.vise.util.reflection.ReflectionUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.vmomi.OpIdAwareClientFactory;
import com.vmware.vise.vim.commons.vsphere.internal.Config;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;

/**
 * This is a default implementation of {@link ResultInterceptor}
 */
public class ResultInterceptorImpl implements ResultInterceptor {
    private static final Log _opIdLogger = LogUtil.getOpIdLogger();

    @Nullable
    private final AtomicReference<String> _serviceDetails;

    /**
     * No service details are held, so messages fall back to the binding's endpoint URI.
     */
    public ResultInterceptorImpl() {
        this((AtomicReference<String>)null);
    }

    /**
     * The reference itself is kept, not its value, so later set calls by its owner change the text
     * of later messages.
     */
    public ResultInterceptorImpl(final AtomicReference<String> serviceDetails) {
        _serviceDetails = serviceDetails;
    }

    @Override
    public Object handleReturnVal(final Object returnVal, final InvocationContext context) {
        logInvocationCompletion(context, null);
        return returnVal;
    }

    @Override
    public Exception handleSoapFault(final Exception fault, final InvocationContext context) {
        logInvocationCompletion(context, fault);
        return fault;
    }

    @Override
    public Exception handleException(final Exception clientEx, final InvocationContext context) {
        logInvocationCompletion(context, clientEx);
        return clientEx;
    }

    /**
     * Reads the key that OpIdContextHandler writes; the result is null if that handler did not
     * run.
     */
    private static Object getOpId(final InvocationContext invocationContext) {
        return invocationContext.getInvocationContextObject("operationID");
    }

    private void logInvocationCompletion(final InvocationContext context, final Throwable throwable) {
        final long systemNanoTime = System.nanoTime();

        // With no start time, the elapsed time is -1 and is printed as "?".
        final Long invocationStartNanos = (Long)context.getInvocationContextObject(MixedUtil.ATTR_NAME_INVOCATION_START);
        long elapsedTimeMillis;
        if (invocationStartNanos != null) {
            final Long invocationEndLong = (Long)context.getInvocationContextObject(MixedUtil.ATTR_NAME_INVOCATION_END);
            // With no recorded end, the current time counts as the end; for example, a start of
            // 1,000,000,000 and an end of 1,250,000,000 ns give 250 ms.
            final long invocationEndNanos = (invocationEndLong != null) ? invocationEndLong.longValue()
                                           : systemNanoTime;
            elapsedTimeMillis = TimeUnit.NANOSECONDS.toMillis(invocationEndNanos - invocationStartNanos);
        } else {
            elapsedTimeMillis = -1;
        }

        final String sElapsedTimeMillis = (elapsedTimeMillis >= 0 ? String.valueOf(elapsedTimeMillis) : "?");
        final Method method = context.getMethod().getMethod();

        boolean mustLog = (throwable != null);
        boolean isSlowInvocationThatMustBeLogged = false;
        // Slow means a non-negative threshold and an elapsed time above it; for example, a
        // threshold of 1000 and 1500 ms counts as slow, but only if the method is allowed to be
        // logged as slow.
        if (!mustLog) {
            // is an invocation that we like to log even if the opId logger is disabled?
            isSlowInvocationThatMustBeLogged =
                  (Config.VMOMI_VC_INVOCATION_TIME_THRESHOLD_IN_MILLIS >= 0)
                        && (elapsedTimeMillis > 0)
                        && (elapsedTimeMillis > Config.VMOMI_VC_INVOCATION_TIME_THRESHOLD_IN_MILLIS)
                        && OpIdUtil.shouldSlowInvocationBeLogged(method);

            mustLog = isSlowInvocationThatMustBeLogged || _opIdLogger.isDebugEnabled();
        }

        if (!mustLog) {
            // don't log anything
            return;
        }

        // The opId and signature are looked up only once logging is certain.
        final Object opId = getOpId(context);

        final String methodSignature = ReflectionUtil.getBasicSignatureInfo(method);

        final StringBuilder msg = new StringBuilder().append("Invocation of '").append(methodSignature).append('\'');

        appendServiceDetails(msg, context);

        msg.append(" for opId '").append(opId);
        if (throwable != null) {
            // A failure decides to log before this check, so without this return every
            // cancellation would be logged as an error.
            if (throwable instanceof RequestCanceled && !_opIdLogger.isDebugEnabled()) {
                // canceled requests are only logged when debug logging is enabled
                return;
            }

            msg.append("' failed in ").append(sElapsedTimeMillis).append(" ms");

            OpIdAwareClientFactory.appendHostAndPortData(msg, context);

            // Only with trace enabled does the error carry the full stack trace.
            if (_opIdLogger.isTraceEnabled()) {
                _opIdLogger.error(msg.toString(), throwable);
            } else {
                LogUtil.LogLevel logLevel = OpIdUtil.determineLogLevelFor(_opIdLogger, method);
                // A method whose level resolves to TRACE logs no failure at all when trace is off;
                // otherwise only the unwrapped cause's text is appended.
                if (logLevel != LogUtil.LogLevel.TRACE) {
                    Throwable unwrapped = ExceptionUtil.unwrap(throwable);
                    if (unwrapped != null) {
                        msg.append(", error: ").append(unwrapped);
                    }

                    _opIdLogger.error(msg.toString());
                }
            }
        } else if (isSlowInvocationThatMustBeLogged) {
            // Slow calls are logged at warn, so they show up even when debug is off.
            msg.append("' took too long: ").append(sElapsedTimeMillis).append(" ms");
            OpIdAwareClientFactory.appendHostAndPortData(msg, context);
            _opIdLogger.warn(msg);
        } else {
            final LogUtil.LogLevel logLevel = OpIdUtil.determineLogLevelFor(_opIdLogger, method);
            // OFF means the method is not logged on success, even with debug enabled.
            if (logLevel == LogUtil.LogLevel.OFF) {
                // nothing to do as current method has no need for logging
                return;
            }

            msg.append("' completed in ").append(sElapsedTimeMillis).append(" ms");
            OpIdAwareClientFactory.appendHostAndPortData(msg, context);

            if (logLevel == LogUtil.LogLevel.TRACE) {
                _opIdLogger.trace(msg);
            } else {
                _opIdLogger.debug(msg);
            }
        }
    }

    private void appendServiceDetails(final StringBuilder stringBuilder, final InvocationContext ctx) {
        // Non-null service details take precedence and are written as " for X"; the endpoint URI
        // is only used when they are absent.
        if (_serviceDetails != null) {
            final String serviceDetails = _serviceDetails.get();
            if (serviceDetails != null) {
                stringBuilder.append(" for ").append(serviceDetails);
                return;
            }
        }

        // Each missing piece on the way to the URI (context, binding, URI) just leaves the target
        // out of the message.
        if (ctx == null) {
            return;
        }

        ProtocolBinding binding = ctx.getBinding();
        if (binding == null) {
            return;
        }

        URI endpointUri = binding.getEndpointUri();
        if (endpointUri == null) {
            return;
        }

        stringBuilder.append(" to ").append(endpointUri.toString());
    }
}

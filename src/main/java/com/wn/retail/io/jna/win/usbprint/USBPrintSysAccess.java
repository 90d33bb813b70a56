package com.wn.retail.io.jna.win.usbprint;

import com.dn.retail.utils.TimeoutCalculator;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.SetupApi;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;
import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.io.jna.ByteBuffer;
import com.wn.retail.io.jna.ISimplePort;
import com.wn.retail.io.jna.JnaFactory;
import com.wn.retail.io.jna.WinApi;
import com.wn.retail.io.jna.exception.JnaDeviceNotConnectedException;
import com.wn.retail.io.jna.exception.JnaException;
import com.wn.retail.io.jna.exception.JnaIllegalStateException;
import com.wn.retail.io.jna.exception.JnaOperationFailedException;
import com.wn.retail.io.jna.exception.JnaTimeoutException;
import com.wn.retail.io.jna.win.claimer.Claimer;

import java.util.Arrays;
import java.util.List;

/**
 * Class which allows to access a USB device that is available as Windows printer
 * (USBPRINT.SYS:  GUID_DEVINTERFACE_USBPRINT Interface Class Code).
 * <p>
 * Such a device can be accessed via a special USBPRINT.SYS access. 
 * This class encapsulates these file accesses. 
 * </p>
 * <p>
 * USB devices are identified by the three possible parts of their device id. The device id 
 * consists is a concatenation of the following id values:
 * <li>usbVendorId</li> Vendor id assigned (by www.usb.org) USB vendor id.
 * <li>usbProductId</li> Product id assigned by the vendor
 * <li>usbMiNumber</li> Usually useful for compound devices (-1 if not used)
 * <p>
 * This class supports the interface {@link ISimplePort}. <b>For details about the methods and the intended usage
 * please have a look also at the interface {@link ISimplePort}.</b>
 * </p>
 * <p>
 * Multithreading behavior:<br>
 * <ul>
 *  <li>multiple threads can read and write data in parallel </li>
 *  <li>a thread that invokes <code>close</code> while another thread waits for input, makes 
 *      <code>read</code> to stop blocking and return with the already read data</li>
 *  <li>invoking <code>close</code> before <code>getState()</code> returns the new state 
 *      causes an {@link JnaIllegalStateException} exception </li>
 * </ul>
 * </p>
 */ 
public final class USBPrintSysAccess implements ISimplePort {

    /**
     * Interface Class Code GUID_DEVINTERFACE_USBPRINT
     */
    private static final Guid.GUID GUID_DEVINTERFACE_USBPRINT =
        Guid.GUID.fromString("28d78fad-5a12-11D1-ae5b-0000f803a8c2");

    /** Default size for reading data */
    private static final int DEFAULT_NATIVE_READ_BUFFER_SIZE = 128;
    /** Default size for writing data */
    private static final int DEFAULT_NATIVE_WRITE_BUFFER_SIZE = 1024;
    
    /**
     * Upper bound for close() waiting on each of an in-flight read and write; close() may block up
     * to twice this, 60 seconds, before it disposes the handles anyway.
     */
    private static final int CLOSE_LATENCY_TIME = 30 * 1000;    // 30 seconds 
    
    /** Logger-Instance */
    private final WNLogger logger = WNLoggerFactory.getLogger(getClass().getName());
    
    /** Synchronization object for waiting that a running read is completed */
    private final Object syncReadIsDone = new Object();
    /** Synchronization object for waiting that a running write is completed */
    private final Object syncWriteIsDone = new Object();
    /** Synchronization object used for to prevent state transition as well as in progress operation */
    private final Object syncStateTransition = new Object();

    private volatile State state = State.CLOSED;
    private volatile boolean isReadInProgress = false;
    private volatile boolean isWriteInProgress = false;
    
    private WinNT.HANDLE deviceHandle = WinBase.INVALID_HANDLE_VALUE;
    private ExtendedOVERLAPPED overlappedRead = null;
    private ExtendedOVERLAPPED overlappedWrite = null;
    private final int usbVendorId, usbProductId, usbMiNumber;
    
    private final ByteBuffer localReadBuffer = new ByteBuffer(DEFAULT_NATIVE_READ_BUFFER_SIZE); 
    private final Memory readMemory  = new Memory(DEFAULT_NATIVE_READ_BUFFER_SIZE); 
    private final Memory writeMemory = new Memory(DEFAULT_NATIVE_WRITE_BUFFER_SIZE);
    /** Native buffer of the last write, held so that it is not freed while the driver still reads it */
    private Memory pendingWriteMemory = null;
    
    /** Claim id on the mapper claim table */
    private String claimId = null;
    
    /**
     * The JAVA name mapping of the SP_DEVICE_INTERFACE_DETAIL_DATA native structure.
     */
    public static class SP_DEVICE_INTERFACE_DETAIL_DATA extends Structure {
        public int cbSize;
        public char devicePath[] = new char[1]; // Dynamic
        
        public SP_DEVICE_INTERFACE_DETAIL_DATA() {
            this(1);
        }
        
        public SP_DEVICE_INTERFACE_DETAIL_DATA(final int size) {
            setAlignType(ALIGN_NONE);
            cbSize = size();
            // On 64-bit Windows the native structure's cbSize must be 8 regardless of the Java
            // size; on 32-bit the unaligned size() is used.
            if ( ! JnaFactory.is32Bit() ) {
                cbSize = 8;
            }
            
            // Holds size UTF-16 chars; the size requested by SetupApi is in bytes, so the array is
            // larger than needed, and the trailing zero chars are skipped by
            // getDevicePathAsString.
            devicePath = new char[size];
            setAlignType(ALIGN_NONE);
        }
        
        public String getDevicePathAsString() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < devicePath.length; i++) {
                // Every NUL is dropped, not just the terminator, so the result is the path without
                // any padding.
                if ( devicePath[i] != 0 )
                {
                    sb.append(devicePath[i]);
                }
            }
            return sb.toString();
        }
    
        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList(new String[] {"cbSize", "devicePath"});
        }
    }

    /**
     * Encapsulates the MS Window OVERLAPPED structure with the corresponding objects.
     */
    private static class ExtendedOVERLAPPED {

        private final WinBase.OVERLAPPED overlapped = new WinBase.OVERLAPPED();
        private final WinNT.HANDLE readWriteAbortHandle;
        private final WinNT.HANDLE[] objectHandles;
        private final String operation;
        
        private ExtendedOVERLAPPED(String operation) throws JnaOperationFailedException {
            overlapped.writeField("Internal",     new BaseTSD.ULONG_PTR(0));
            overlapped.writeField("InternalHigh", new BaseTSD.ULONG_PTR(0));
            overlapped.writeField("Offset",     0);
            overlapped.writeField("OffsetHigh", 0);
            overlapped.writeField("hEvent", Kernel32.INSTANCE.CreateEvent(null, true, false, null));
            overlapped.write();

            // native part will read the overlapped object at each read/write so we disable the auto synch in JNA
            overlapped.setAutoSynch(false);

            // CreateEvent returns null on failure rather than INVALID_HANDLE_VALUE, so this test
            // checks only the second case.
            if ( overlapped.hEvent == WinBase.INVALID_HANDLE_VALUE )
            {
                throw new JnaOperationFailedException("create Overlapped failed");
            }
            
            // Manual-reset event: once set by close() it stays signalled, but it is only set when
            // this object is about to be disposed.
            readWriteAbortHandle = Kernel32.INSTANCE.CreateEvent(null, true, false, null); 
            if ( readWriteAbortHandle == WinBase.INVALID_HANDLE_VALUE )
            {
                Kernel32.INSTANCE.CloseHandle(overlapped.hEvent);
                throw new JnaOperationFailedException("create Overlapped failed");
            }
            
            // The order sets the meaning of the wait result: index 0 is IO completion and index 1
            // is abort, as getIOResult expects.
            objectHandles = new WinNT.HANDLE[] { overlapped.hEvent, readWriteAbortHandle };
            this.operation = operation;
        }
        
        public void cancelReadWrite() {
            // signal the abort handle which in turn will abort the read/write
            Kernel32.INSTANCE.SetEvent(objectHandles[1]);
        }
        
        public void dispose() {
            Kernel32.INSTANCE.CloseHandle(overlapped.hEvent);
            Kernel32.INSTANCE.CloseHandle(readWriteAbortHandle);
        }
    }

    /**
     * Enhance the Kernel32 interface with Overlapped methods.
     */
    public interface MyKernel32 extends Kernel32 {
        static MyKernel32 INSTANCE = Native.loadLibrary("kernel32", MyKernel32.class, W32APIOptions.UNICODE_OPTIONS);
        
        boolean GetOverlappedResult(HANDLE hFile, OVERLAPPED lpOverlapped, IntByReference lpNumberOfBytesTransferred, boolean bWait);
        boolean ReadFile(HANDLE hFile, Pointer lpBuffer, int nNumberOfBytesToRead, IntByReference lpNumberOfBytesRead, OVERLAPPED lpOverlapped);
        boolean WriteFile(HANDLE hFile, Pointer lpBuffer, int nNumberOfBytesToWrite, IntByReference lpNumberOfBytesWritten, OVERLAPPED lpOverlapped);
        boolean CancelIo(HANDLE hFile);
     }

    /** 
     * Constructor for providing values which identifies the device.
     * 
     * @param usbVendorId   the USB vendor id 
     * @param usbProductId  the USB product id 
     * @param usbMiNumber   the USB Mi number to access a certain interface (use -1 if not used)
     */
    public USBPrintSysAccess(int usbVendorId, int usbProductId, int usbMiNumber) {
        JnaFactory.validateFactoryInstantiation();
        this.usbVendorId = usbVendorId;
        this.usbProductId = usbProductId;
        this.usbMiNumber = usbMiNumber;
    }
    
    /**
     * Returns a hexadecimal representation of the specified integer value as String (in lower case)
     * filled up with zeros to get the specified minimum length. 
     * 
     * @param number number
     * @param minLength the minimum length is a number lower than the parameter number is filled
     *                  up with leading zeros.
     * @return the lower-case hexadecimal representation with minimum length.
     */
    private static String toLowerCaseHexString(final int number, final int minLength) {
        final String s = Integer.toHexString(number).toLowerCase();
        final StringBuilder sb = new StringBuilder();
        // Pads with leading zeros up to minLength but never truncates; for example (0x5, 4) gives
        // "0005", and a negative number gives all 8 hex digits.
        while ( s.length() + sb.length() < minLength ) {
            sb.append("0");
        }
        return sb.append(s).toString();
    }
    
    /* (non-Javadoc)
     * @see com.wn.retail.io.jna.ISimplePort#getState()
     */
    @Override
    public State getState() { 
        return state; 
    }
    
    /* (non-Javadoc)
     * @see com.wn.retail.io.jna.ISimplePort#open()
     */
	@Override
    public void open() throws JnaIllegalStateException, JnaOperationFailedException, JnaDeviceNotConnectedException {
        // check for correct state (also preventing multiple opens)
        synchronized (syncStateTransition) {
            // CLOSED to OPENING is the only allowed entry, so concurrent or repeated open() calls
            // fail instead of opening the device twice.
            if ( state != State.CLOSED ) {
                throw new JnaIllegalStateException("operation not allowed while in state " + state.name());
            }
            state = State.OPENING;
        }
        WinNT.HANDLE deviceInformationSet = WinBase.INVALID_HANDLE_VALUE;
        boolean isOpenSuccessful = false;
        try {
            deviceInformationSet = getDeviceInformationSet();
            SetupApi.SP_DEVICE_INTERFACE_DATA deviceInterfaceData = new SetupApi.SP_DEVICE_INTERFACE_DATA();
            // search through all devices which is implementing the GUID_DEVINTERFACE_USBPRINT interface class 
            for (int memberIndex = 0; isDeviceAvailable(memberIndex, deviceInformationSet, deviceInterfaceData); memberIndex++) {
                SP_DEVICE_INTERFACE_DETAIL_DATA deviceInterfaceDetailData = 
                    getDeviceInterfaceDetailData(deviceInformationSet, deviceInterfaceData);
                if ( deviceInterfaceDetailData != null && isDeviceWanted(deviceInterfaceDetailData) ) {
                    // The path is claimed before CreateFile and released again if CreateFile
                    // fails; a claim failure aborts the whole search rather than trying the next
                    // device.
                    claimDevice(deviceInterfaceDetailData.getDevicePathAsString());
                    logger.trace("open(): calling CreateFile(devicePath=%s)", deviceInterfaceDetailData.getDevicePathAsString());
                    // Share mode 0 asks for exclusive access, and FILE_FLAG_OVERLAPPED is required
                    // by the ReadFile/WriteFile with OVERLAPPED used later.
                    deviceHandle = Kernel32.INSTANCE.CreateFile(deviceInterfaceDetailData.getDevicePathAsString(), 
                            WinNT.GENERIC_WRITE | WinNT.GENERIC_READ,
                            0, 
                            null, 
                            Kernel32.OPEN_EXISTING, 
                            Kernel32.FILE_FLAG_OVERLAPPED, 
                            null);
                    if ( deviceHandle != WinBase.INVALID_HANDLE_VALUE ) {
                        logger.debug("open() CreateFile() was successful");
                        overlappedRead = new ExtendedOVERLAPPED("read");
                        overlappedWrite = new ExtendedOVERLAPPED("write");
                        isOpenSuccessful = true;
                        return;
                    }
                    else {
                        int lastError = WinApi.getLastError();
                        logger.trace("open() CreateFile() returned INVALID_HANDLE, lastError=0x%s (%s)", 
                                Integer.toHexString(lastError), WinApi.getLastErrorDescription(lastError));
                        Claimer.release(claimId);
                        claimId = null;
                    }
                }
            }
            // Reached when the list is exhausted without a successful CreateFile, including the
            // case where matching devices exist but none could be opened.
            throw new JnaDeviceNotConnectedException("no connected device found");
        }
        finally {
            destroyDeviceInformationSet(deviceInformationSet);
            // On any failure, anything partly created is undone so that the object returns cleanly
            // to CLOSED and can be opened again.
            if ( ! isOpenSuccessful ) {
                if ( overlappedWrite != null ) { overlappedWrite.dispose(); overlappedWrite = null;}
                if ( overlappedRead != null ) { overlappedRead.dispose(); overlappedRead = null;}
                if ( deviceHandle != WinBase.INVALID_HANDLE_VALUE ) { 
                    Kernel32.INSTANCE.CloseHandle(deviceHandle); deviceHandle= WinBase.INVALID_HANDLE_VALUE;
                }
                Claimer.release(claimId);
            }
            synchronized (syncStateTransition) {
                state = isOpenSuccessful ? State.OPEN : State.CLOSED;
            }
        }
    }

    /** Claim the (to be opened) device for exclusive use. */
    private void claimDevice(final String id) throws JnaOperationFailedException {
        try {
            claimId = id;
            Claimer.claim(claimId, getClass().getSimpleName());
        } catch (JnaException e) {
            // not claimed by this port: open() must not release it
            claimId = null;
            throw new JnaOperationFailedException("claim device failed", e);
        }
    }

    /** Returns <code>true</code> if the specified device path matches the vendor id, product id and MI number. */
    private boolean isDeviceWanted(final SP_DEVICE_INTERFACE_DETAIL_DATA deviceInterfaceDetailData) {
        logger.trace("open(): found devicePath=%s", deviceInterfaceDetailData.getDevicePathAsString());
        // check if the device has the correct vendor id
        if ( ! deviceInterfaceDetailData.getDevicePathAsString().contains("vid_" + toLowerCaseHexString(usbVendorId, 4)) ) {
            logger.trace("USB Vendor Id='%s' does not match", toLowerCaseHexString(usbVendorId, 4));
            return false; // not matching
        }
            
        // check if the device has the correct product id
        if ( ! deviceInterfaceDetailData.getDevicePathAsString().contains("pid_" + toLowerCaseHexString(usbProductId, 4)) ) {
            logger.trace("USB Product Id='%s' does not match", toLowerCaseHexString(usbProductId, 4));
            return false; // not matching
        }
        
        // check if the device has the correct mi number
        if ( usbMiNumber >= 0 && ! deviceInterfaceDetailData.getDevicePathAsString().contains("mi_" + toLowerCaseHexString(usbMiNumber, 2))) {
            logger.trace("USB Mi Number='%s' does not match", toLowerCaseHexString(usbMiNumber, 2));
            return false; // not matching
        }
        return true;
    }

    /** Queries the device information set and returns true if that is still a device available */
    private boolean isDeviceAvailable(final int memberIndex, final WinNT.HANDLE deviceInformationSet, final SetupApi.SP_DEVICE_INTERFACE_DATA deviceInterfaceData) {
        logger.trace("open(): calling SetupDiEnumDeviceInterfaces(memberIndes=%d)", memberIndex);
        if ( ! SetupApi.INSTANCE.SetupDiEnumDeviceInterfaces(deviceInformationSet, null, GUID_DEVINTERFACE_USBPRINT, 
                memberIndex, deviceInterfaceData) )
        {
            logger.trace("open(): SetupDiEnumDeviceInterfaces() returned no more members");
            return false;   // end of list
        }
        return true;        // next member exists
    }
    
    private SP_DEVICE_INTERFACE_DETAIL_DATA getDeviceInterfaceDetailData(final WinNT.HANDLE deviceInformationSet, SetupApi.SP_DEVICE_INTERFACE_DATA deviceInterfaceData) 
    {
        IntByReference requiredSize = new IntByReference(0);
        logger.trace("open(): calling SetupDiGetDeviceInterfaceDetail()");
        
        // first call to get the required size of the device path
        boolean requestSuccessful = SetupApi.INSTANCE.SetupDiGetDeviceInterfaceDetail(
                deviceInformationSet, deviceInterfaceData, null, 0, requiredSize, null);
        
        // The first call is made only to get requiredSize; its return value is ignored and is
        // expected to fail for lack of a buffer.
        SP_DEVICE_INTERFACE_DETAIL_DATA deviceInterfaceDetailData = new SP_DEVICE_INTERFACE_DETAIL_DATA(requiredSize.getValue());
        deviceInterfaceDetailData.write();

        SetupApi.SP_DEVINFO_DATA deviceInfoData = new SetupApi.SP_DEVINFO_DATA();
        deviceInfoData.cbSize = deviceInfoData.size();
        deviceInfoData.write();
        
        logger.trace("open(): calling SetupDiGetDeviceInterfaceDetail(requiredSize=%d)", requiredSize.getValue());
        
        // second call for the device path 
        requestSuccessful = SetupApi.INSTANCE.SetupDiGetDeviceInterfaceDetail(
                deviceInformationSet, deviceInterfaceData, deviceInterfaceDetailData.getPointer(), requiredSize.getValue(), requiredSize, deviceInfoData);
        
        deviceInterfaceDetailData.read();
        if ( ! requestSuccessful ) {
            int lastError = WinApi.getLastError();
            logger.debug("open() calling SetupDiGetDeviceInterfaceDetail() failed, lastError=0x%s (%s)",
                Integer.toHexString(lastError), WinApi.getLastErrorDescription(lastError));
            // A null return makes open() skip this entry and move on to the next member index.
            return null;    // invalid device but search must be continued because there could be more devices available
        }
        return deviceInterfaceDetailData; 
    }
    
    /** 
     * Returns the device information set for the GUID_DEVINTERFACE_USBPRINT device.
     * 
     * @throws JnaOperationFailedException if that information cannot be queried. 
     */
    private WinNT.HANDLE getDeviceInformationSet() throws JnaOperationFailedException {
        logger.trace("open(): calling SetupDiGetClassDevs()");
        WinNT.HANDLE deviceInformationSet = SetupApi.INSTANCE.SetupDiGetClassDevs(GUID_DEVINTERFACE_USBPRINT, null, null, SetupApi.DIGCF_PRESENT|SetupApi.DIGCF_DEVICEINTERFACE);
        if ( deviceInformationSet == WinBase.INVALID_HANDLE_VALUE ) {   // invalid handle was returned
            int lastError= WinApi.getLastError();
            logger.debug("open(): SetupDiGetClassDevs() returned INVALID_HANDLE, lastError=0x%s (%s)", 
                    Integer.toHexString(lastError), WinApi.getLastErrorDescription(lastError));
            throw new JnaOperationFailedException("query device information set failed");
        }
        logger.trace("open(): SetupDiGetClassDevs() returned ok");
        return deviceInformationSet;
    }

    /** Destroy the device information set */
    private void destroyDeviceInformationSet(final WinNT.HANDLE deviceInformationSet) {
        if ( deviceInformationSet != WinBase.INVALID_HANDLE_VALUE ) {
            logger.trace("open(): calling SetupDiDestroyDeviceInfoList()");
            if ( ! SetupApi.INSTANCE.SetupDiDestroyDeviceInfoList(deviceInformationSet) ) {
                // this cannot be an error as we have everything done
                int lastError = WinApi.getLastError();
                logger.debug("open() calling SetupDiDestroyDeviceInfoList() failed, lastError=0x%s (%s)", 
                        Integer.toHexString(lastError), WinApi.getLastErrorDescription(lastError));
            }
            else {
                logger.trace("open(): SetupDiDestroyDeviceInfoList() returns ok");
            }
        }
    }

    /* (non-Javadoc)
     * @see com.wn.retail.io.jna.ISimplePort#close()
     */
    @Override
    public void close() throws JnaIllegalStateException {
         // also prevents nested close
        synchronized (syncStateTransition) {
            if ( state == State.CLOSED ) {
                return;
            }
            // allow closing within state CONNECT_LOST as well
            if ( state != State.CONNECT_LOST && state != State.OPEN ) {
                throw new JnaIllegalStateException("operation not allowed while in state " + state.name());
            }
            // CLOSING makes any new read/write fail with JnaIllegalStateException while the
            // teardown below runs.
            state = State.CLOSING;
        }
        
        try {
            // cancel read/write IO's so that they can complete ...
            cancelWriteInProgress();
            cancelReadInProgress();
            // ... and then dispose the Overlapped objects
            overlappedWrite.dispose(); overlappedWrite = null;
            overlappedRead.dispose(); overlappedRead = null;
            Kernel32.INSTANCE.CloseHandle(deviceHandle); deviceHandle = WinBase.INVALID_HANDLE_VALUE;
            Claimer.release(claimId);
        }
        finally {
            if ( localReadBuffer.size() > 0 ) {
                logger.debug("close(): discarded locally buffered device input: %d bytes has been cleared.", localReadBuffer.size());
                localReadBuffer.clear();
            }
            // The state always ends up CLOSED, even if the teardown above throws.
            state = State.CLOSED;
        }
    }

    private void cancelReadInProgress() {
        if ( isReadInProgress ) {
            // abort the wait on read event  
            overlappedRead.cancelReadWrite();
            // wait until that the read operation is done with this life cycle (open - close)
            // normally that is instantaneously, if that is not the case then there must be something wrong
            synchronized (syncReadIsDone) {
                TimeoutCalculator timeoutCalculator = new TimeoutCalculator(CLOSE_LATENCY_TIME);
                // The loop re-checks the flag after each wake-up to handle spurious wake-ups;
                // after 30 seconds it gives up and close() continues anyway.
                while ( ! timeoutCalculator.isTimeout() && isReadInProgress ) {
                    try {
                        syncReadIsDone.wait(timeoutCalculator.getNextTimeout());
                    } catch (InterruptedException e) {
                        // ignore, timeout calculator guarantees a non-endless loop
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }

    private void cancelWriteInProgress() {
        if ( isWriteInProgress ) {
            // abort the wait on write event
            overlappedWrite.cancelReadWrite();
            // wait until that the write operation is done with this life cycle (open - close)
            // normally that is instantaneously, if that is not the case then there must be something wrong
            synchronized (syncWriteIsDone) {
                TimeoutCalculator timeoutCalculator = new TimeoutCalculator(CLOSE_LATENCY_TIME);
                while ( ! timeoutCalculator.isTimeout() && isWriteInProgress ) {
                    try {
                        syncWriteIsDone.wait(timeoutCalculator.getNextTimeout());
                    } catch (InterruptedException e) {
                        // ignore, timeout calculator guarantees a non-endless loop
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.wn.retail.io.jna.ISimplePort#write(byte[], int)
     */
    @Override
    public void write(final byte[] data, final int timeout) 
            throws JnaDeviceNotConnectedException, JnaIllegalStateException, JnaOperationFailedException, JnaTimeoutException 
    {
        // A null or empty array is a no-op and does not check the state.
        if ( data != null && data.length != 0 ) {
            // check that no other write thread is running and that the state is correct
            synchronized (syncStateTransition) {
                // Only one write at a time; a concurrent writer gets JnaIllegalStateException
                // immediately instead of waiting.
                if ( ! isWriteInProgress  ) {
                    switch (state) {
                        case OPEN:
                            isWriteInProgress = true;
                            break;
                        case CONNECT_LOST:
                            throw new JnaDeviceNotConnectedException("device has been lost or disconnected");
                        default:
                            throw new JnaIllegalStateException("operation not allowed while in state " + state.name());
                    }
                }
                else {
                    throw new JnaIllegalStateException("operation not allowed while another write is in progress");
                }
            }
            try {
                // write data to the device request
                boolean isIOPending = writeFile(deviceHandle, data);
                // now wait until that operation is complete and get the number of bytes written 
                int bytesWritten = getIOResult(overlappedWrite, isIOPending, timeout);
                // A short write, for example after a timeout cancelled the IO, is reported
                // together with the count actually sent.
                if ( bytesWritten != data.length ) {
                    throw new JnaTimeoutException(bytesWritten, "operation incomplete (" + bytesWritten + " of " + data.length + " written)");
                }
            }
            catch(JnaDeviceNotConnectedException e) {
                synchronized (syncStateTransition) { state = State.CONNECT_LOST; }
                throw e;
            }
            finally {
                // Clearing the flag wakes close(), which is waiting in cancelWriteInProgress
                // before it disposes overlappedWrite.
                synchronized (syncWriteIsDone) {
                    isWriteInProgress = false;
                    syncWriteIsDone.notifyAll();    // inform close()
                }
            }
        }
    }

    private boolean writeFile(WinNT.HANDLE deviceHandle, byte[] data) throws JnaDeviceNotConnectedException, JnaOperationFailedException {
        // Payloads of up to 1024 bytes reuse the shared writeMemory; larger payloads get a fresh
        // Memory of exactly data.length, e.g. 3000 bytes allocates 3000. Reuse is possible because
        // at most one write runs at a time, guarded by isWriteInProgress. The field keeps a fresh
        // Memory reachable until the pending IO is done.
        Memory memory = data.length <= DEFAULT_NATIVE_WRITE_BUFFER_SIZE ? writeMemory : new Memory(data.length);
        pendingWriteMemory = memory;
        memory.write(0, data, 0, data.length);

        logger.trace("write(): calling WriteFile");
        // The lpNumberOfBytesWritten argument is null because the handle was opened with
        // FILE_FLAG_OVERLAPPED; the byte count is obtained later through GetOverlappedResult in
        // getIOResult.
        boolean retWF = MyKernel32.INSTANCE.WriteFile(deviceHandle, memory, data.length, null, overlappedWrite.overlapped);
        boolean isIOPending = false;
        // Auto synch is off for this structure, so read() pulls whatever the native call wrote
        // into the Java fields by hand.
        overlappedWrite.overlapped.read();
        if ( retWF ) {
            logger.trace("write(): WriteFile returned ok");
        }
        else {
            int lastError = WinApi.getLastError();
            // ERROR_IO_PENDING: the write was queued and completes asynchronously, so the
            // caller must wait on the event.
            if ( lastError == WinError.ERROR_IO_PENDING ) { // Overlapped IO operation is in progress
                logger.trace("write(): WriteFile returned ok (IO_PENDING)");
                isIOPending = true;
            }
            else {
                throwOperationFailedException("write", lastError);
            }
        }
        return isIOPending;
    }

    /* (non-Javadoc)
     * @see com.wn.retail.io.jna.ISimplePort#read(byte[], int)
     */
    @Override
    public int read(final byte[] buffer, final int timeout) throws JnaDeviceNotConnectedException, JnaIllegalStateException, JnaOperationFailedException
    {
        // An empty or null buffer returns 0 without checking the state, so it succeeds even while
        // closed.
        if ( buffer == null || buffer.length == 0 ) { return 0; }
            
        // clear the specified output buffer so that the caller could rely on it
        for (int i = 0; i < buffer.length; i++) { buffer[i] = 0;}
        
        // check that no other read thread is running and that the state is correct
        synchronized (syncStateTransition) {
            // A second concurrent reader is rejected, not queued; the flag is set under
            // syncStateTransition so that close() cannot move the state between the check and the
            // set.
            if ( ! isReadInProgress  ) {
                switch (state) {
                    case OPEN:
                        isReadInProgress = true;
                        break;
                    case CONNECT_LOST:
                        throw new JnaDeviceNotConnectedException("device has been lost or disconnected");
                    default:
                        throw new JnaIllegalStateException("operation not allowed while in state " + state.name());
                }
            }
            else {
                throw new JnaIllegalStateException("operation not allowed while another read is in progress");
            }
        }

        try {
            // check if there is already data buffered that can be returned immediately
            if ( localReadBuffer.size() > 0 ) {
                logger.trace("read(): returning data from local buffer");
                // Buffered leftovers are returned before any new device read, so byte order is
                // kept and no ReadFile is issued until the local buffer is empty.
                return localReadBuffer.get(buffer);
            }

            // Only one read runs at a time, so readMemory and overlappedRead are used by a single
            // thread only.
            boolean isIOPending = readFile(deviceHandle);
    
            // now wait until that operation is complete and get the number of bytes read 
            int bytesRead = getIOResult(overlappedRead, isIOPending, timeout);
            if ( bytesRead <= 0 ) {
                return 0;
            }
            
            // This case is only logged; getByteArray would still read bytesRead bytes from
            // readMemory.
            if ( bytesRead > readMemory.size() ) {
                // impossible => likely a system error
                logger.warn("read(): GetOverlappedResult() returned, bytes read = %d, but memory size is %d !!!", bytesRead, readMemory.size());
            }
            
            // out of efficiency reason the full device input is buffered first and then copied into
            // the destination buffer even if that could be done directly in the get(...) method;
            //
            // that has also the effect that the operation is behaving like it has been used with
            // a raw port (there native read file also read all data into the local buffer)
            // 
            // that has also the positive effect that there could be no partially read data from the device
            // so this cleans up the device side to the beginning level
    
            // put everything into the buffer and then return what we can
            localReadBuffer.add(readMemory.getByteArray(0, bytesRead));
            int ret = localReadBuffer.get(buffer);
            if ( localReadBuffer.size() > 0 ) {
                logger.trace("read(): there are further %d bytes remaining buffered", localReadBuffer.size());
            }
            return ret;
        }
        catch(JnaDeviceNotConnectedException e) {
            // A lost device leaves the port in CONNECT_LOST; from there only close() is accepted,
            // and read/write throw JnaDeviceNotConnectedException.
            synchronized (syncStateTransition) { state = State.CONNECT_LOST; }
            throw e;
        }
        finally {
            // Cleared and notified under syncReadIsDone so that cancelReadInProgress, which waits
            // on the same monitor, cannot miss the change.
            synchronized (syncReadIsDone) {
                isReadInProgress = false;
                syncReadIsDone.notifyAll(); // inform close()
            }
        }
    }

    private boolean readFile(WinNT.HANDLE deviceHandle) throws JnaDeviceNotConnectedException, JnaOperationFailedException {
        logger.trace("read(): calling ReadFile");
        // Zeroed so that stale bytes from a previous read are never taken as new input.
        readMemory.clear();
        // Synchronises the Java-side copy of the OVERLAPPED before it is passed to ReadFile again,
        // because auto synch is off.
        overlappedRead.overlapped.read();
        
        // initiate the async read
        boolean retRF = MyKernel32.INSTANCE.ReadFile(deviceHandle, readMemory, (int)readMemory.size(), null, overlappedRead.overlapped);
        
        boolean isIOPending = false;
        if ( retRF ) {
            // if ReadFile returns TRUE then the operation was directly done => no wait needed but
            // we will wait anyhow (it has the same effect)
            logger.trace("read(): ReadFile returned ok");
        }
        else { 
            int lastError = WinApi.getLastError();
            if ( lastError == WinError.ERROR_IO_PENDING ) { // Overlapped IO operation is in progress
                isIOPending = true;
                logger.trace("read(): ReadFile returned ok (IO_PENDING)");
            }
            else  {
                throwOperationFailedException("read", lastError);
            }
        }
        return isIOPending;
    }
    
    /**
     * Throws an correct exception depending on the WIN API lastError value 
     * @param operationName   operation name
     * @param winApiLastError winApi exit exception state
     */
    private void throwOperationFailedException(final String operationName, final int winApiLastError)
        throws JnaDeviceNotConnectedException, JnaOperationFailedException
    {
        // Both error codes are treated as a lost device, which makes the public methods switch the
        // state to CONNECT_LOST; any other code is a plain operation failure and leaves the state
        // unchanged.
        final boolean isDeviceDisconnected =  winApiLastError == WinError.ERROR_ACCESS_DENIED || winApiLastError == WinError.ERROR_GEN_FAILURE;
        StringBuilder sb = new StringBuilder(operationName).append("() failed")
                .append(isDeviceDisconnected ? " (device disconnected)" : "")
                .append(", lastError=0x").append(Integer.toHexString(winApiLastError));
        logger.trace(sb + " (%s)", WinApi.getLastErrorDescription(winApiLastError));
        if ( isDeviceDisconnected ) {
            throw new JnaDeviceNotConnectedException(sb.toString());
        }
        throw new JnaOperationFailedException(sb.toString());
    }

    /**
     * Wait that an IO operation is done and returns the number of bytes processed.
     * @param overlapped the overlapped with the IO infos 
     * @param isIOPending determines if a wait should be done (IO is pending)
     * @param timeout the maximum time to wait
     * @return the number of processed bytes
     * @throws JnaOperationFailedException in case of a MSWin error.
     */
    private int getIOResult(final ExtendedOVERLAPPED overlapped, final boolean isIOPending, final int timeout) 
        throws JnaOperationFailedException, JnaDeviceNotConnectedException 
    {
        // maximum of timeout is 0xFFFFFFFF (same as INFINITE) => we define that we cap negative values to 0 (no wait)
        int nonNegativeTimeout = timeout < 0 ? 0 : timeout; 
        if ( isIOPending ) {
            logger.trace("%s(): calling WaitForMultipleObjects()", overlapped.operation);
            // The wait ends on the first of two events: the IO completion event or the abort
            // event. bWaitAll is false, so the index of the signalled handle is returned.
            int retWFMO = Kernel32.INSTANCE.WaitForMultipleObjects(
                                overlapped.objectHandles.length, overlapped.objectHandles, false, nonNegativeTimeout);
            switch (retWFMO) {
                case WinBase.WAIT_OBJECT_0:
                    logger.trace("%s(): WaitForMultipleObjects() returned WAIT_OBJECT_0 (object has been signaled)", overlapped.operation);
                    break;
                // On a timeout the IO is cancelled and whatever was partly transferred is still
                // reported; write() turns a short count into a JnaTimeoutException, while read()
                // simply returns what arrived.
                case WinError.WAIT_TIMEOUT:
                    logger.trace("%s(): WaitForMultipleObjects() returned WAIT_TIMEOUT (timeout)", overlapped.operation);
                    // CancelIo() cancels all I/O operations performed on the device; calling CancelIo just to be sure 
                    // that no IO operation is running
                    MyKernel32.INSTANCE.CancelIo(deviceHandle);
                    break;
                case WinBase.WAIT_FAILED:
                    int le = WinApi.getLastError();
                    logger.trace("%s(): WaitForMultipleObjects() returned WAIT_FAILED (%d=%s)", overlapped.operation,
                            le, WinApi.getLastErrorDescription(le));
                    // just to be sure that no IO operation is running
                    MyKernel32.INSTANCE.CancelIo(deviceHandle);
                    throw new JnaOperationFailedException(String.format("%s() failed, lastError = %d", overlapped.operation, le));
                // Index 1 of objectHandles is the abort event set by cancelReadWrite() from
                // close(); the pending IO is cancelled, and the GetOverlappedResult call below
                // collects what was transferred.
                case WinBase.WAIT_OBJECT_0 + 1: // the abort handle
                    logger.trace("%s(): WaitForMultipleObjects() returned WAIT_OBJECT_0 (object has been signaled by close() call)", overlapped.operation);
                    MyKernel32.INSTANCE.CancelIo(deviceHandle);
                    break;
                default:
                    MyKernel32.INSTANCE.CancelIo(deviceHandle);
                    throw new JnaOperationFailedException(String.format("%s() failed, WaitForMultipleObjects returned unexpected result = %d", overlapped.operation, retWFMO));
            }
        }
        
        logger.trace("%s(): calling GetOverlappedResult()", overlapped.operation);
        IntByReference bytesProcessed = new IntByReference(0);
        // bWait is true, so after CancelIo this blocks until the cancelled operation really
        // finishes; the driver may still be using the buffer and OVERLAPPED until then, so
        // skipping this wait would be unsafe.
        boolean retGOR = MyKernel32.INSTANCE.GetOverlappedResult(deviceHandle, overlapped.overlapped, bytesProcessed, true);
        if ( retGOR ) {
            logger.trace("%s(): GetOverlappedResult() returned, bytes processed = %d", overlapped.operation, bytesProcessed.getValue());
            return bytesProcessed.getValue();
        }
        else {
            int lastError = WinApi.getLastError();
            // When a wait is ended by the abort event or a timeout, CancelIo makes the pending
            // operation finish with ERROR_OPERATION_ABORTED, so that case returns 0 bytes instead
            // of throwing.
            if ( lastError != WinError.ERROR_OPERATION_ABORTED ) { // caused by close()
                throwOperationFailedException(overlapped.operation+".getIOResult", lastError);
            }
            return 0;
        }
    }
}
